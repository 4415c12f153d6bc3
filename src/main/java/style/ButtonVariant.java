package style;

import io.SerializableMarker;

/**
 * Represents the possible button types
 */
public enum ButtonVariant implements SerializableMarker {

        PRIMARY(2131099690),
        SUCCESS(2131099694),
        INFO(2131099689),
        WARNING(2131099695),
        DANGER(2131099688),
        /**
         * SECONDARY uses the no-argument constructor, so it gets its own fallback instead of
         * white.
         */
        SECONDARY,
        REGULAR(2131099700);


    public final int colorRes;
    public final int fallbackRes;


    ButtonVariant(int colorRes) {
        this.colorRes = colorRes;
        // Every variant given an explicit color falls back to the platform white.
        this.fallbackRes = android.R.color.white;
    }

    ButtonVariant() {
        this.colorRes = 2131099692;
        this.fallbackRes = 2131099693;
    }

}
