/*
 * Lists the button variants, each with a color resource and a fallback resource. Only SECONDARY
 * picks both from the app's own resources; all the others use white as fallback.
 */
package style;

import com.dalreno.R;

import io.SerializableMarker;

/**
 * Represents the possible button types
 */
public enum ButtonVariant implements SerializableMarker {

        PRIMARY(R.color.bootstrap_brand_primary),
        SUCCESS(R.color.bootstrap_brand_success),
        INFO(R.color.bootstrap_brand_info),
        WARNING(R.color.bootstrap_brand_warning),
        DANGER(R.color.bootstrap_brand_danger),
        SECONDARY,
        REGULAR(R.color.bootstrap_gray_light);


    public final int colorRes;
    public final int fallbackRes;


    ButtonVariant(int colorRes) {
        this.colorRes = colorRes;
        this.fallbackRes = android.R.color.white;
    }

    /**
     * Used only by SECONDARY, which gets separate fill and text colors.
     */
    ButtonVariant() {
        this.colorRes = R.color.bootstrap_brand_secondary_fill;
        this.fallbackRes = R.color.bootstrap_brand_secondary_text;
    }

}
