// Stand-in for the ad SDK's controller callback (not in the tree): called when the SDK is done
// with a controller.
package de.qualatra.ems.mobile.sdk.controllers;

public interface e {
    void b();
}
