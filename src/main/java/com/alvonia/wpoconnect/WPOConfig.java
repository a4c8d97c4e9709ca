package com.alvonia.wpoconnect;

/**
 * Keys of the config table's rows. toString gives the stored key, e.g. "PHONE_NUMBER".
 */
public enum WPOConfig {
    CHANNEL_ID,
    CONTACT_DETAILS,
    DEPARTMENT,
    EMERGENCY_NUMBER,
    FACTORY_ID,
    LANGUAGE,
    PASSWORD,
    PHONE_NUMBER,
    REGISTRATION_TOKEN,
    VERIFIED_STATUS
}
