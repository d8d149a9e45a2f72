/*
 * Robolectric shadows that let the framework's own ActivityGroup, TabActivity and TabHost code run
 * in tests: those classes are shadowed by subclasses that add nothing, so their real methods run,
 * and HostedActivity makes getParent fall back to the real mParent field. NoSandboxActivity
 * reports no intent as an SDK sandbox activity intent.
 */
package com.brivito.bbstory;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that let Android's own TabActivity code start and switch the tabs under Robolectric,
 * registered in robolectric.properties.
 */
public class HostShadows {
	/** getParent() answers the parent Android gave a child activity. */
	@Implements(Activity.class)
	public static class HostedActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			// Prefers what Robolectric recorded; otherwise reads mParent, which Activity.attach
			// sets for a child started inside an ActivityGroup.
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class PlainActivityGroup extends HostedActivity {
	}

	@Implements(TabActivity.class)
	public static class PlainTabActivity extends PlainActivityGroup {
	}

	@Implements(TabHost.class)
	public static class PlainTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}

	/**
	 * Named by string with isInAndroidSdk false because the class is not in the public SDK, so it
	 * needs no compile-time reference.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
