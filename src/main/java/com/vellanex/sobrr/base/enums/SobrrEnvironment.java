/*
 * Environments the app can target: development or production.
 */
package com.vellanex.sobrr.base.enums;

public enum SobrrEnvironment {
    Development, Production
}
