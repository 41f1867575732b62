/*
 * Holds device traits recorded through setters in one lazily created shared instance and derives
 * two flags from them. maxRate stays 0 unless one exact model string is set, and the manufacturer
 * flag uses a case-insensitive match; once set true it is never cleared.
 */
package com.quamemex.screencap;

public class PhoneFeatures {

    private int maxRate = 0;
    private String model = "";
    private String manufacture = "";
    private String encoderName = "";
    private boolean isSamsung = false;

    private PhoneFeatures() {

    }

    /**
     * The instance is built the first time getInstance touches this holder class, and the JVM runs
     * that initialization only once.
     */
    private static class PhoneFeaturesInner {
        private static final PhoneFeatures PHONE_FEATURES = new PhoneFeatures();
    }

    public static PhoneFeatures getInstance() {
        return PhoneFeaturesInner.PHONE_FEATURES;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
        if ("samsung".equalsIgnoreCase(manufacture)) {
            isSamsung = true;
        }
    }

    public void setModel(String model) {
        this.model = model;
        if ("Pixel 3".equals(model)) {
            maxRate = 180;
        }
    }

    public void setEncoderName(String encoderName) {
        this.encoderName = encoderName;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public boolean isSamsung() {
        return isSamsung;
    }
}
