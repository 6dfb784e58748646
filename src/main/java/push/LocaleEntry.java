package push;

/**
 * One language version of the game. A non-empty package name means the language is served by
 * another app, which the store offers instead of switching.
 */
public class LocaleEntry {
  public String code;
  public String packageName;
  public String title;
  // "" for a language in this app, "-" for one in another package
  public String extra;

  /**
   * Fields are stored as given; nothing here checks that packageName and extra agree with each
   * other.
   */
  public LocaleEntry(String code, String packageName, String title, String extra) {
    this.code = code;
    this.packageName = packageName;
    this.title = title;
    this.extra = extra;
  }
}
