package io.mi.ra.kee.ui.activity;

/**
 * Reports the user named by the extra "username", as ReportActivity reports a post.
 */
public class ReportUserActivity extends ReportActivity {

  @Override
  protected String subjectField() {
    return "username";
  }

  @Override
  protected String screenTitle() {
    return "Report User";
  }

  @Override
  protected String subjectText(String username) {
    return "@" + username;
  }

  @Override
  protected String message(String username, String reasonName) {
    return subjectText(username);
  }
}
