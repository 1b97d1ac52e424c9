/*
 * Eight levels, where each name's ordinal equals its number, Zero through Seven.
 */
package com.zaltavan.wifi;

public enum PowerLevels {
    Zero,
    One,
    Two,
    Three,
    Four,
    Five,
    Six,
    Seven
}
