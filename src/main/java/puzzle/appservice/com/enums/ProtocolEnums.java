/*
 * One protocol constant; VpnManager matches the chosen protocol against its lowercase name.
 */
package puzzle.appservice.com.enums;

/**
 * Connection protocols; protocol strings from the server are their names in lowercase.
 */
public enum ProtocolEnums {
    Stunnel
}
