import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class signer {

    /**
     * Signs the SHA-256 digest of a PDF's byte range with pk and returns the detached CMS (PKCS#7)
     * signature, with chain embedded, that createSignature puts into the placeholder.
     */
    public byte[] signed_hash(byte[] pdf_hash, PrivateKey pk, Certificate[] chain) throws GeneralSecurityException {
        PrivateKeySignature signature = new PrivateKeySignature(pk, DigestAlgorithms.SHA256, null);
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, DigestAlgorithms.SHA256, null, new BouncyCastleDigest(), false);
        byte[] sh = sgn.getAuthenticatedAttributeBytes(pdf_hash, null, null, MakeSignature.CryptoStandard.CMS);
        sgn.setExternalDigest(signature.sign(sh), null, signature.getEncryptionAlgorithm());
        return sgn.getEncodedPKCS7(pdf_hash, null, null, null, MakeSignature.CryptoStandard.CMS);
    }
}
