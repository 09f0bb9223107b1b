/*
 * Callback for components that react when the user's location changes.
 */
package com.elvomex.draravik;

public interface LocationAwareFragment {
	void onUserLocationUpdate( UserLocation loc );
}
