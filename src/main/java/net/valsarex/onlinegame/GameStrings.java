package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to the game's API strings.
 */
public final class GameStrings {
  // The API project, the same one the purchase calls use
  public static final int projectId = R.string.valsarex_project;
}
