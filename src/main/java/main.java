/*
 * Signs a PDF in two passes, so that the signature bytes can be computed between them. main loads
 * the first key and certificate chain from a PKCS12 keystore and reads the placement JSON through
 * getRectFromJson. It then calls emptySignature_hash, which writes a temporary PDF holding a
 * visible field with a blank reserved signature area and returns the SHA-256 digest of the signed
 * byte ranges. signer.signed_hash turns that digest into signature bytes, and createSignature
 * writes those bytes into the reserved area, saves the result and prints it as Base64. Both passes
 * must use the same field name.
 */
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class main {

    /**
     * Holds the field rectangle, the text shown in the field and an optional image given as a data
     * URL string.
     */
    static class SignatureData {
        public Rectangle position;
        public String text;
        public String imageData;

        public SignatureData(Rectangle rect, String text, String imageData) {
            this.position = rect;
            this.text = text;
            this.imageData = imageData;
        }
    }
    /**
     * Returns signature bytes that were produced earlier, so a deferred signing pass can write
     * them into the blank area reserved in the first pass; the chain and key are stored but never
     * read.
     */
    static class MyExternalSignatureContainer implements ExternalSignatureContainer{

        protected byte[] sig_hash;
        protected Certificate[] chain;
        protected PrivateKey pk;
        public MyExternalSignatureContainer(byte[] sig_hash, Certificate[] chain, PrivateKey pk){
            this.sig_hash = sig_hash;
            this.chain = chain;
            this.pk = pk;
        }

        @Override
        public byte[] sign(InputStream is) throws GeneralSecurityException {
            // The signature was computed beforehand; it is only handed back here
            return sig_hash;
        }

        @Override
        public void modifySigningDictionary(PdfDictionary signDic) {

        }
    }
    /**
     * Writes the first pass to tempdest and returns the digest that the real signature must cover.
     */
    public static byte[] emptySignature_hash(String src, String tempdest, String fieldname, Certificate [] chain, Rectangle location, String description, String imageData)
            throws IOException, DocumentException, GeneralSecurityException {
        // Creating the reader and the stamper
        PdfReader reader = new PdfReader(src);
        FileOutputStream os = new FileOutputStream(tempdest);

        // A version of '\0' keeps the source PDF's version unchanged.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
        // Creating the appearance

        PdfSignatureAppearance appearance
                = stamper.getSignatureAppearance();

        // The field goes on page 1, and createSignature must look it up by this same fieldname.
        appearance.setVisibleSignature(location, 1, fieldname);

        if(imageData != null) {
            String partSeparator = ",";
            // Only a data URL such as "data:image/png;base64,AAAA" is decoded: splitting at the
            // comma takes the part after it. An empty string has no comma, so no image is set.
            if (imageData.contains(partSeparator)) {
                String encodedImg = imageData.split(partSeparator)[1];
                byte[] decodedImg = Base64.getDecoder().decode(encodedImg.getBytes(StandardCharsets.UTF_8));
                Image image = Image.getInstance(decodedImg);
                appearance.setImage(image);
            }
        }
        appearance.setLayer2Text(description);

        appearance.setCertificate(chain[0]);
        // Creating the signature
        ExternalSignatureContainer external
                = new ExternalBlankSignatureContainer(
                PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        // Reserves 8192 bytes for the container, so the bytes later passed to createSignature must
        // fit in that space.
        MakeSignature.signExternalContainer(
                appearance, external, 8192);
        // Streams every byte of the file except the reserved gap, which is the content the
        // signature covers.
        InputStream inp = appearance.getRangeStream();
        BouncyCastleDigest digest = new BouncyCastleDigest();
        byte[] pdf_hash = DigestAlgorithms.digest(inp,
                digest.getMessageDigest("SHA256"));
        return pdf_hash;
    }
    /**
     * Converts URL-safe Base64 to the standard alphabet, turns spaces into '+', then restores
     * padding to a multiple of 4, e.g. "abc" has length 3, so (4-3)%4 = 1 and the result is
     * "abc=".
     */
    private static String getCleanedBase64String(String base64String) {
        String tempString = base64String.replaceAll("_", "/").replaceAll("-", "+").replaceAll("=", "").replaceAll(" ", "+");
        return tempString+ "=".repeat((4 - tempString.length() % 4) % 4);
    }
    // Only the first entry of the JSON array is used
    private static SignatureData getRectFromJson(String json) {
        List<SignatureData> data = new ArrayList<>();

        try {
            JSONArray rectData = new JSONArray(json);
            int n = rectData.length();
            for (int i = 0; i < n; i++) {
                JSONObject rect = rectData.getJSONObject(i);
                int top = rect.getInt("top");
                int left = rect.getInt("left");
                int width = rect.getInt("width");
                int height = rect.getInt("height");
                String text = rect.getString("text");
                // A missing or JSON-null "signature" leaves an empty string, so no image is added
                // to the field.
                String imageData = "";
                if(!rect.isNull("signature")) {
                    imageData = rect.getString("signature");
                }
                // The corners are (left, top) and (left+width, top+height) in PDF units, e.g. the
                // default entry gives 0,0,200,50.
                data.add(new SignatureData(new Rectangle(left, top, left+width, top + height), text, imageData));

            }

            return data.get(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Second pass: fills the placeholder of the named field in TEMPSTORE and writes the finished
     * file to DEST.
     */
    public static void createSignature(String TEMPSTORE, String DEST, String fieldname, byte[] sig_hash, PrivateKey pk, Certificate []chain)
            throws IOException, DocumentException, GeneralSecurityException {
        // Creating the reader and the output stream
        PdfReader reader = new PdfReader(TEMPSTORE);
        FileOutputStream os = new FileOutputStream(DEST);

        ExternalSignatureContainer external = new MyExternalSignatureContainer(sig_hash, chain, pk);
        try {
            // Finds the field by name and copies the bytes returned by the container into its
            // reserved space, leaving the rest of the file as it is.
            MakeSignature.signDeferred(reader, fieldname, os, external);
        } finally {
            os.close();
            reader.close();
        }
        // Reads DEST only after the stream is closed in the finally block, so the output is
        // complete.
        byte[] inFileBytes = Files.readAllBytes(Paths.get(DEST));
        byte[] encoded = Base64.getEncoder().encode(inFileBytes);
        System.out.println(new String(encoded));
    }

    public static void main(String[] args) throws UnsupportedEncodingException {



        // Arguments are positional (signature JSON, keystore, password, source, destination, temp
        // file), and each one that is missing takes its default.
        String signatureInfo = args.length > 0 ? args[0] : "[{\"text\":\"Jane Doe \\n Asst. Project Manager\",\"top\":0,\"left\":0,\"width\":200,\"height\":50}]";
        String KEYSTORE = args.length > 1 ? args[1] : "/opt/homebrew/var/www/kyc/doc-signer/storage/app/public/EJBCACMPEndEntityGeneratorp12/cert_3255807111.p12";
        char[] PASSWORD = (args.length > 2 ? args[2] : "<keystore-password>").toCharArray();
        String SRC = args.length > 3 ? args[3] : "/Users/example-user/Downloads/out.pdf";
        String DEST = args.length > 4 ? args[4] : "/opt/homebrew/var/www/kyc/doc-signer/storage/app/public/EJBCACMPEndEntityGeneratorp12/3255807111/signed/out.pdf";
        String TEMPSTORE = args.length > 5 ? args[5] : "/opt/homebrew/var/www/kyc/doc-signer/storage/app/public/EJBCACMPEndEntityGeneratorp12/temp.pdf";

        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream keystoreFile = new FileInputStream(KEYSTORE)) {
                ks.load(keystoreFile, PASSWORD);
            }

            // Only the first alias is used, whatever else the keystore holds.
            String alias = ks.aliases().nextElement();
            PrivateKey pk = (PrivateKey) ks.getKey(alias, PASSWORD);
            Certificate[] chain = ks.getCertificateChain(alias);

            SignatureData data = getRectFromJson(signatureInfo);
            long timeMilli = new Date().getTime();
            // The millisecond timestamp gives each run its own field name, so signing an already
            // signed file does not reuse an existing field.
            String myFieldName = "Filed_%s".formatted(timeMilli);
            byte[] pdf_hash = emptySignature_hash(SRC,TEMPSTORE, myFieldName, chain, data.position, data.text, data.imageData);
            signer sign = new signer();
            byte[] sig_hash = sign.signed_hash(pdf_hash, pk, chain);
            createSignature(TEMPSTORE, DEST, myFieldName, sig_hash, pk, chain);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
