/*
 * Tests run the command-line main entry point with a JSON list of boxes, a PKCS#12 keystore, its
 * password, a source PDF and output paths in a temporary directory, and capture what it prints.
 * Successful runs reopen the signed PDF with iText and check that the single signature verifies,
 * covers the whole file, sits at the requested rectangle, and can embed an image from a data URI.
 * Failing inputs must print a message and leave no signed file behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class mainTest {

    static final String KEYSTORE = "src/test/resources/test.p12";
    static final String PASSWORD = "test-password";
    static final String SRC = "src/test/resources/test.pdf";

    static {
        // iText 5 reads the embedded certificates for verification through the BouncyCastle provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * A fresh directory per test keeps signed.pdf from one test out of another test's existence
     * check.
     */
    @TempDir
    Path dir;

    /**
     * Arguments go to main in this order: JSON, keystore, password, source, signed output,
     * temporary file.
     */
    String run(String json, String keystorePassword, String src) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is redirected to a buffer so the test can compare what main prints; the finally
        // block restores the real stream even when main throws.
        System.setOut(new PrintStream(out));
        try {
            main.main(new String[] {json, KEYSTORE, keystorePassword, src,
                    dir.resolve("signed.pdf").toString(), dir.resolve("temp.pdf").toString()});
        } catch (Exception e) {
            // Checked exceptions from main are rethrown unchecked so that any exception fails the
            // test.
            throw new AssertionError(e);
        } finally {
            System.setOut(stdout);
        }
        return out.toString().trim();
    }

    /** Returns the only signature's field name after checking that it verifies and covers the whole file. */
    static String verifiedSignature(AcroFields fields) throws Exception {
        List<String> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        String name = names.get(0);
        assertTrue(fields.verifySignature(name).verify());
        assertTrue(fields.signatureCoversWholeDocument(name));
        return name;
    }

    @Test
    void signsWithVisibleTextBox() throws Exception {
        String printed = run("[{\"text\":\"Jane Doe\",\"top\":100,\"left\":50,\"width\":200,\"height\":80}]", PASSWORD, SRC);

        byte[] signed = Files.readAllBytes(dir.resolve("signed.pdf"));
        // On success, main prints the whole signed file as Base64.
        assertEquals(Base64.getEncoder().encodeToString(signed), printed);
        AcroFields fields = new PdfReader(signed).getAcroFields();
        String name = verifiedSignature(fields);
        AcroFields.FieldPosition position = fields.getFieldPositions(name).get(0);
        assertEquals(1, position.page);
        Rectangle box = position.position;
        // The box's top is used as its lower edge in PDF coordinates. With top 100, left 50, width
        // 200 and height 80, the expected edges are left 50, bottom 100, right 250 and top 180.
        assertEquals(List.of(50f, 100f, 250f, 180f), List.of(box.getLeft(), box.getBottom(), box.getRight(), box.getTop()));
    }

    @Test
    void drawsSignatureImageFromDataUri() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        String uri = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        run("[{\"text\":\"Jane Doe\",\"top\":0,\"left\":0,\"width\":200,\"height\":50,\"signature\":\"" + uri + "\"}]", PASSWORD, SRC);

        PdfReader reader = new PdfReader(dir.resolve("signed.pdf").toString());
        verifiedSignature(reader.getAcroFields());
        // The source PDF holds no image, so an image here was drawn for the signature.
        boolean image = false;
        // Object numbers start at 1 because entry 0 of the cross-reference table is never a real
        // object.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            // Checking for a width of 40 singles out the 40×20 PNG built above rather than any
            // other image.
            image |= object instanceof PdfStream && PdfName.IMAGE.equals(((PdfStream) object).get(PdfName.SUBTYPE))
                    && ((PdfStream) object).getAsNumber(PdfName.WIDTH).intValue() == 40;
        }
        assertTrue(image);
    }

    @Test
    void reportsBadInputWithoutWritingFile() {
        String box = "[{\"text\":\"Jane Doe\",\"top\":0,\"left\":0,\"width\":200,\"height\":50}]";
        // The three cases are a wrong password, an empty box list and a missing source file. The
        // check after each case also covers the cases before it, because they share one directory.
        for (String[] input : new String[][] {{box, "wrong-password", SRC}, {"[]", PASSWORD, SRC},
                {box, PASSWORD, dir.resolve("missing.pdf").toString()}}) {
            assertFalse(run(input[0], input[1], input[2]).isEmpty());
            assertFalse(Files.exists(dir.resolve("signed.pdf")));
        }
    }
}
