package cymevan.net.serafah.stub;

/** Stub server methods: Register, pass code, agents by city and client locations (RegisterActivity, ChangePassCodeActivity, WakeelsActivity, MapsActivity). */
final class AccountMethods {
    private AccountMethods() {
    }

    static void register(StubServer s) {
    }
}
