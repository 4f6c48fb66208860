// Stand-in for the payment service that charges a card for a purchase. It answers unpaid: every charge above zero
// is refused. Only test code may switch it to paid (Billing.setPaid(true)); no start, setting or key does.
package standin;

public final class Billing {
    private static volatile boolean paid;

    private Billing() {
    }

    /** For tests alone: makes charges succeed (true) or be refused again (false). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Charges amount to the card ending in last4; true when the payment went through. */
    static boolean charge(String accountId, double amount, String last4) {
        return amount <= 0 || paid;
    }
}
