package model;

/**
 * One entry of the ad exchange's ad list, read through AdListTypeToken.
 */
public class AdEntry {
}
