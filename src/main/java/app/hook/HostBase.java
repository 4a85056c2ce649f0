package app.hook;

import android.content.Context;

/**
 * The state that each process's runtime starts from: the host's context that it was attached with
 * and the framework's ActivityThread. Each runtime sets its process up in onAttach.
 */
public abstract class HostBase {
  private Context hostContext;

  public Context getHostContext() {
    return hostContext;
  }

  public Context getContext() {
    return hostContext;
  }

  public ActivityThreadRef getActivityThread() {
    return ActivityThreadRef.currentActivityThread();
  }

  public void attach(Context context) {
    hostContext = context;
    onAttach(context);
  }

  public abstract void onAttach(Context context);
}
