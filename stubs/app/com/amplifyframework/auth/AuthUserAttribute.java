package com.amplifyframework.auth;

/**
 * Stand-in (stubs/, see README): one attribute of the signed-in user, as AuthCategory hands it out.
 */
public final class AuthUserAttribute {
    private final Key key;
    private final String value;

    AuthUserAttribute(String keyString, String value) {
        this.key = new Key(keyString);
        this.value = value;
    }

    public Key getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public static final class Key {
        private final String keyString;

        Key(String keyString) {
            this.keyString = keyString;
        }

        public String getKeyString() {
            return keyString;
        }

        @Override
        public String toString() {
            return keyString;
        }
    }
}
