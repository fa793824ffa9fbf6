/*
 * Holds the integer ability levels 1, 5 and 7 as constants on an annotation type.
 */
package com.lorrarix.aipal.utils;

public @interface Ability {

    int ABILITY_BASIC = 1;

    int ABILITY_STANDARD = 5;

    int ABILITY_PREMIUM = 7;

}
