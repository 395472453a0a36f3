package base;

/**
 * Stand-in for the SMS order of the "Купить" path. MIDP 2.0 alone has no SMS API (that is WMA,
 * which MicroEmulator 2.0.4 does not carry), so no message is ever sent: the order answers unpaid
 * and MenuScreen.drawSms shows the "send the SMS yourself" text.
 */
public final class Registration {

    public static boolean registered = false;

    public static void register(String code, String number) {
        System.out.println("order not sent: no SMS on this host (" + number + ", " + code + ")");
    }
}
