package com.tm.airship.user;

import com.tm.messaging.registration.PushRegistrar;

/**
 * The middle generation's name for the keeper of the Urban Airship channel and named user.
 */
public class AirshipUser extends PushRegistrar {

    private AirshipUser() {
    }
}
