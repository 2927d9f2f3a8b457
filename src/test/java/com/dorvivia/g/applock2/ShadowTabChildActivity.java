package com.dorvivia.g.applock2;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() from its own field, which LocalActivityManager
 * never sets: this one falls back to the parent that the tab host's LocalActivityManager attached.
 */
@Implements(Activity.class)
public class ShadowTabChildActivity extends ShadowActivity {

	@RealObject
	private Activity self;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(self, "mParent");
	}
}
