/*
 * Asks the User Messaging Platform for the user's ad consent and turns the outcome into a Bundle
 * of ad request extras, which it hands to a callback. requestConsent must run first: it stores the
 * ConsentInformation that loadConsentForm later reads, refreshes it, and loads a form only when
 * one is available. Each error listener, and each final status other than OBTAINED, gives extras
 * holding "npa" = "1". Personalized consent gives an empty Bundle. The callback can run more than
 * once, because after a shown form reports its result, a new form load starts.
 */
package app.consent.weather;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

public final class ConsentManager {
    @NotNull
    public static final Companion Companion = new Companion();

    @Nullable
    public ConsentForm consentForm;

    @Nullable
    public ConsentInformation consentInformation;

    /**
     * One-shot flag: when set, the next requestConsent clears the stored consent before refreshing
     * and then turns the flag off. Being static, it applies to whichever instance runs next.
     */
    public static boolean consentReset;

    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * Example: false gives a Bundle with one entry, "npa" set to "1"; true gives an empty Bundle.
     */
    public final Bundle createExtras(boolean personalized) {
        Bundle bundle = new Bundle();
        // "npa" requests non-personalized ads
        if (!personalized) {
            bundle.putString("npa", "1");
        }
        return bundle;
    }

    /**
     * Relies on consentInformation set by requestConsent; if that field is null, the status reads
     * as null and the callback gets non-personalized extras.
     */
    public final void loadConsentForm(Activity activity, final Function1<? super Bundle, Unit> callback) {
        UserMessagingPlatform.loadConsentForm(activity.getApplicationContext(), (ConsentForm consentForm) -> {
            this.consentForm = consentForm;
            final Integer consentStatus = consentInformation != null ? consentInformation.getConsentStatus() : null;
            boolean consentObtained=true;
            // REQUIRED shows the form, OBTAINED counts as consent, and any other value or null
            // gives non-personalized extras.
            if (consentStatus != null && consentStatus.intValue() == ConsentInformation.ConsentStatus.REQUIRED) {
                ConsentForm shownForm = this.consentForm;
                if (shownForm != null) {
                    shownForm.show(activity, (FormError formError) -> {
                        if(formError!=null){
                            Log.d("CONSENT", "consent show error " + formError.getMessage());
                        }
                        // Personalized only if the status became OBTAINED after the form closed; a
                        // show error still reaches the callback.
                        boolean personalized = consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
                        if (personalized) {
                            Log.d("CONSENT", "consent obtained from from");
                        } else {
                            Log.d("CONSENT", "consent NOT obtained from from");
                        }
                        callback.invoke(createExtras(personalized));
                        // Loads a new form after reporting, so if the status is still REQUIRED,
                        // another form is shown and the callback runs again.
                        loadConsentForm(activity, callback);
                    });
                }
            } else {
                if (consentStatus != null && consentStatus.intValue() == ConsentInformation.ConsentStatus.OBTAINED) {
                    Log.d("CONSENT", "consent already obtained");
                    consentObtained = true;
                } else {
                    Log.d("CONSENT", "consent NOT obtained");
                    consentObtained = false;
                }
                callback.invoke(createExtras(consentObtained));
            }
        }, (FormError formError) -> {
            Log.d("CONSENT", "loadConsentForm error " + formError.getMessage());
            callback.invoke(createExtras(false));
        });
    }

    public final void requestConsent(Activity activity, Function1<? super Bundle, Unit> callback) {
        // The request does not tag the user as under the age of consent.
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        if (consentReset) {
            consentReset = false;
            // reset() clears the stored consent state before the update request, so the user's
            // status is determined again.
            this.consentInformation.reset();
        }
        // Both listeners read the field when they run; on success the choice is between loading a
        // form and sending non-personalized extras.
        this.consentInformation.requestConsentInfoUpdate(activity, parameters, () -> {
            final ConsentInformation consentInformation = this.consentInformation;
            if (consentInformation != null && consentInformation.isConsentFormAvailable()){
                Log.d("CONSENT", "consent form available");
                loadConsentForm(activity,callback);
            }else{
                Log.d("CONSENT", "consent form not available, showing not personalized");
                callback.invoke(createExtras(false));
            }
        }, (FormError formError) ->
        {
            Log.d("CONSENT", "consent error " + formError.getMessage());
            callback.invoke(createExtras(false));
        });
    }
}
