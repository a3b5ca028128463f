package cymevan.net.serafah.stub;

/** Stub server methods: The service form (SubmitActivity): fees, client names, passcode check and submit. */
final class FormMethods {
    private FormMethods() {
    }

    static void register(StubServer s) {
    }
}
