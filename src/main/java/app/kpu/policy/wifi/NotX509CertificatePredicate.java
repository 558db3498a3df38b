/*
 * Predicate that holds for any certificate that is not an X509Certificate; the constructor ignores
 * its config argument.
 */
package app.kpu.policy.wifi;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.function.Predicate;

public class NotX509CertificatePredicate implements Predicate<Certificate> {
    @Override
    public boolean test(Certificate certificate) {
        return !(certificate instanceof X509Certificate);
    }

    public NotX509CertificatePredicate(CertificatePolicyConfig config) {}
}
