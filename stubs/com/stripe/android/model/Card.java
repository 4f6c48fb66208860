// Stand-in for Stripe's Android SDK card model (com.stripe.android.model.Card): the members the app calls, made
// locally. number and cvc travel only in a token's body; the server answers with name, last4, type and expiry.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    public String number;
    public String cvc;
    public String name;
    public String last4;
    public String type;
    public Integer expMonth;
    public Integer expYear;

    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.name = name;
        if (this.number != null && this.number.length() >= 4) {
            last4 = this.number.substring(this.number.length() - 4);
        }
        type = brand(this.number);
    }

    public String getName() { return name; }
    public String getLast4() { return last4; }
    public String getType() { return type; }
    public Integer getExpMonth() { return expMonth; }
    public Integer getExpYear() { return expYear; }

    /** True for a Luhn-valid number of 12-19 digits, a month and year not yet past, and a 3-4 digit cvc. */
    public boolean validateCard() {
        if (number == null || !number.matches("\\d{12,19}") || cvc == null || !cvc.matches("\\d{3,4}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        if (sum % 10 != 0 || expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        Calendar now = Calendar.getInstance();
        int year = expYear < 100 ? 2000 + expYear : expYear;
        return year > now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    private static String brand(String n) {
        if (n == null) return "Unknown";
        if (n.startsWith("4")) return "Visa";
        if (n.matches("5[1-5].*|2[2-7].*")) return "MasterCard";
        if (n.matches("3[47].*")) return "American Express";
        if (n.matches("6011.*|65.*")) return "Discover";
        return "Unknown";
    }
}
