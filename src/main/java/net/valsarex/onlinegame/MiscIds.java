package net.valsarex.onlinegame;

/**
 * Helper class for tracking static int references to various resources.
 */
public final class MiscIds {
  /**
   * Must match the generated resource ID; changing resources without updating this breaks the
   * lookup.
   */
  public static final int preferencesXml = 2131755008;
}
