/*
 * Three enums for doze mode, power save mode and battery optimization share one integer coding: 0
 * unknown, 1 inactive and 2 active.
 */
package com.tm.monitoring.battery;

public class BatteryStates {

    public enum DozeMode {
        UNKNOWN(0),
        INACTIVE(1),
        ACTIVE(2);

        private final int value;

        DozeMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 1 or 2, including negative numbers, maps to UNKNOWN, so
         * fromValue(getValue()) returns the same constant for each of the three constants.
         */
        public static DozeMode fromValue(int value) {
            switch (value) {
                case 1:
                    return INACTIVE;
                case 2:
                    return ACTIVE;
                default:
                    return UNKNOWN;
            }
        }
    }

    public enum PowerSaveMode {
        UNKNOWN(0),
        INACTIVE(1),
        ACTIVE(2);

        private final int value;

        PowerSaveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same mapping as DozeMode.fromValue. Keep the cases in step with the constructor values,
         * because the output of getValue is parsed back here.
         */
        public static PowerSaveMode fromValue(int value) {
            switch (value) {
                case 1:
                    return INACTIVE;
                case 2:
                    return ACTIVE;
                default:
                    return UNKNOWN;
            }
        }
    }

    public enum BatteryOptimization {
        UNKNOWN(0),
        INACTIVE(1),
        ACTIVE(2);

        private final int value;

        BatteryOptimization(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unmatched values fall back to UNKNOWN rather than throwing.
         */
        public static BatteryOptimization fromValue(int value) {
            switch (value) {
                case 1:
                    return INACTIVE;
                case 2:
                    return ACTIVE;
                default:
                    return UNKNOWN;
            }
        }
    }


}
