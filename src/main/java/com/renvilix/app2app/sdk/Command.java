/*
 * Names the operations the SDK can request; fromName looks up a constant by name through
 * EnumRegistry.
 */
package com.renvilix.app2app.sdk;

public enum Command {

    COMMAND_1,
    COMMAND_2,
    COMMAND_3,
    COMMAND_4,
    COMMAND_5,
    COMMAND_6,
    REGISTER,
    PAYMENT,
    LAST_TRANSACTION,
    TRANSACTION_LIST,
    MANUAL_SETTLEMENT,
    ;

    public static Command fromName( String name) {
        return EnumRegistry.enumValueOf(Command.class, name);
    }
}
