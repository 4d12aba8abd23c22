/*
 * Stand-in for TalkingData's account type holder (com.tendcloud.tenddata), which no package
 * registry serves. Only the account types the app reports are here.
 */
package com.tendcloud.tenddata;

public class TDAccount {
    public enum AccountType {
        REGISTERED,
        QQ
    }
}
