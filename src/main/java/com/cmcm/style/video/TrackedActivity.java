/*
 * Registers each activity instance with StyleApplication in onCreate and unregisters it in
 * onDestroy, before the superclass teardown.
 */
package com.cmcm.style.video;

import android.app.Activity;
import android.os.Bundle;

public class TrackedActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StyleApplication.getInstance().addActivity(this);
  }

  @Override
  protected void onDestroy() {
    StyleApplication.getInstance().removeActivity(this);
    super.onDestroy();
  }
}
