// Stand-in for CountryCodePicker (com.hbb20:ccp), which is not available from the registry. Only
// what this app uses: a text view showing the selected country, e.g. "Indonesia (+62)".
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Shows the selected country as "Name (+code)". Calling codes come from libphonenumber, names from
 * java.util.Locale in the chosen language. The default country starts as the device locale's
 * country (or "ID" when libphonenumber doesn't know it); the first valid setCountryForNameCode
 * replaces it. Unknown or empty name codes are ignored.
 */
public class CountryCodePicker extends TextView {
    private static final String FALLBACK_NAME_CODE = "ID";

    /** Languages for country names. getLanguage falls back to ENGLISH for anything else. */
    public enum Language {
        ENGLISH("en"),
        INDONESIA("in");

        private final String code;

        Language(String code) {
            this.code = code;
        }

        Locale toLocale() {
            return new Locale(code);
        }
    }

    private String defaultNameCode;
    private boolean defaultSetByCaller;
    private String selectedNameCode;
    private Language language = Language.ENGLISH;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        String localeCountry = Locale.getDefault().getCountry();
        defaultNameCode = isKnown(localeCountry) ? localeCountry.toUpperCase(Locale.ROOT) : FALLBACK_NAME_CODE;
        selectedNameCode = defaultNameCode;
        refresh();
    }

    private static boolean isKnown(String nameCode) {
        return nameCode != null && !nameCode.isEmpty()
                && PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode.toUpperCase(Locale.ROOT)) != 0;
    }

    /** Selects the country with this ISO 3166 two-letter code; unknown codes are ignored. */
    public void setCountryForNameCode(String nameCode) {
        if (!isKnown(nameCode)) {
            return;
        }
        selectedNameCode = nameCode.toUpperCase(Locale.ROOT);
        if (!defaultSetByCaller) {
            defaultNameCode = selectedNameCode;
            defaultSetByCaller = true;
        }
        refresh();
    }

    /** Maps a language code such as Locale.getLanguage() ("en", "in" or "id") to a Language. */
    public Language getLanguage(String languageCode) {
        if (languageCode != null) {
            String code = languageCode.toLowerCase(Locale.ROOT);
            if (code.equals("in") || code.equals("id")) {
                return Language.INDONESIA;
            }
        }
        return Language.ENGLISH;
    }

    public void changeLanguage(Language language) {
        this.language = language == null ? Language.ENGLISH : language;
        refresh();
    }

    public String getDefaultCountryNameCode() {
        return defaultNameCode;
    }

    /** Dialling code of the selected country, e.g. "+62". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(selectedNameCode);
    }

    private void refresh() {
        String name = new Locale("", selectedNameCode).getDisplayCountry(language.toLocale());
        setText(name + " (" + getSelectedCountryCodeWithPlus() + ")");
    }
}
