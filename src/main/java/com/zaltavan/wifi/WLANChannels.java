package com.zaltavan.wifi;

/**
 * Wi-Fi channels 1 to 11; toString returns the channel number as text.
 */
public enum WLANChannels {
    CHANNEL_1("1"),
    CHANNEL_2("2"),
    CHANNEL_3("3"),
    CHANNEL_4("4"),
    CHANNEL_5("5"),
    CHANNEL_6("6"),
    CHANNEL_7("7"),
    CHANNEL_8("8"),
    CHANNEL_9("9"),
    CHANNEL_10("10"),
    CHANNEL_11("11");

    /**
     * The bare number is the text of the H frame that setChannel sends, e.g. "11".
     */
    private final String text;

    WLANChannels(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
