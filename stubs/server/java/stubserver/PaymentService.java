/*
 * Part of the server stand-in (see StubServer).
 */
package stubserver;

public class PaymentService {
    PaymentService(StubServer server) {
    }
}
