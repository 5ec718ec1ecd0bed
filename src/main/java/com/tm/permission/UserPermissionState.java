/*
 * Marks a permission state as USER_ONLY and adds no details to its log string.
 */
package com.tm.permission;

public class UserPermissionState extends PermissionState
{

    public UserPermissionState()
    {
        super();
        this.type = Type.USER_ONLY;
    }

    @Override
    protected final void appendDetails(StringBuilder sb)
    {
        // no additional details
    }
}
