/*
 * Gets the user's ad-consent choice through the Google consent SDK and mirrors it into the theme's
 * ad flag held by Manager. revisarAds asks the SDK for the current status: PERSONALIZED turns ads
 * on, NON_PERSONALIZED turns them off, and any other status turns them off and calls
 * consentimientoEEE, which builds, loads and then shows the consent form. Closing the form stores
 * the chosen status and sets the flag again. A failed status request stores NON_PERSONALIZED and
 * turns ads off.
 */
package com.renravex.animedorama.objetos;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.renravex.animedorama.Manager;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentimientoEEE {

    /**
     * Kept in a field so onConsentFormLoaded can show the same form that was built; each run of
     * consentimientoEEE replaces it.
     */
    private ConsentForm form;

    /**
     * Reached only from revisarAds when the status is neither PERSONALIZED nor NON_PERSONALIZED;
     * loading is asynchronous and the form appears from onConsentFormLoaded.
     */
    private void consentimientoEEE() {
        try{
            URL privacyUrl = null;
            try {
                // On a malformed policy URL the error is printed and privacyUrl stays null when it
                // is handed to the builder.
                privacyUrl = new URL(Manager.getManager().getPolicy());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            form = new ConsentForm.Builder(Manager.getManager().getAnimeDorama(), privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // The field is read when the callback fires, which is after the
                            // assignment above has finished, because load is called only once
                            // build has returned.
                            form.show();
                        }

                        @Override
                        public void onConsentFormOpened() {
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // Records the chosen status in the SDK before the ad flag follows it;
                            // only PERSONALIZED enables ads.
                            ConsentInformation.getInstance(Manager.getManager()).setConsentStatus(consentStatus);
                            if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                                Manager.getManager().getTema().setAds(true);

                            }else{
                                Manager.getManager().getTema().setAds(false);

                            }

                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            // Any exception from building or loading is printed by the catch below, and the ad
            // flag keeps the false value set just before this call.
            form.load();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Asks for the current consent status; the form is loaded and shown only while no choice is
     * stored (UNKNOWN), and its result then sets the ad flag.
     */
    public void revisarAds() {
        try{
            ConsentInformation consentInformation = ConsentInformation.getInstance(Manager.getManager());
            String[] publisherIds = {"pub-0000000000000000"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    ConsentInformation.getInstance(Manager.getManager()).setConsentStatus(consentStatus);
                    // UNKNOWN, no choice yet, keeps ads off as the form-closed path does, and asks.
                    if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                        Manager.getManager().getTema().setAds(true);
                    }else if(consentStatus.equals(ConsentStatus.NON_PERSONALIZED)){
                        Manager.getManager().getTema().setAds(false);
                    }else{
                        Manager.getManager().getTema().setAds(false);
                        consentimientoEEE();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // When the status cannot be fetched, non-personalized is recorded and ads are
                    // turned off without showing the form.
                    ConsentInformation consentInformation = ConsentInformation.getInstance(Manager.getManager());
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    Manager.getManager().getTema().setAds(false);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps true to PERSONALIZED and false to NON_PERSONALIZED in the SDK only; the theme's ad flag
     * is left unchanged, and a null argument throws NullPointerException on unboxing.
     */
    public void setAds(Boolean ads) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(Manager.getManager());
        if(ads){
            ConsentInformation.getInstance(Manager.getManager()).setConsentStatus(ConsentStatus.PERSONALIZED);
        }else{
            ConsentInformation.getInstance(Manager.getManager()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        }
    }
}
