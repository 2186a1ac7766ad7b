/*
 * Checks an RSA signature over the contents of a directory tree. calculateHash collects every file
 * under dirname recursively, SHA-1 hashes each one, sorts the lowercase hex digests and hashes
 * them again into one SHA-1 hex string. verify decodes a Base64 signature and checks it with
 * SHA1withRSA over the UTF-8 bytes of that string, using a PEM public key. Only file contents
 * enter the hash; paths and names do not, and sorting removes any dependence on listing order.
 * Crypto failures lead verify to return false.
 */
package io.evvanix.plugins.inappupdater;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Verification {

    /**
     * Returns false when the directory hash is null or a caught crypto or encoding exception
     * occurs.
     */
    public boolean verify(String dirname, String publicKeyString, String signatureBase64) {
        String fileDigest = calculateHash(dirname);
        if (fileDigest == null) {
            return false;
        }
        try{
            PublicKey publicKey = getPublicKeyFromText(publicKeyString);
            byte[] signature = Base64.decode(signatureBase64, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The signed message is the 40-character hex text, not the raw 20 digest bytes.
            sig.update(fileDigest.getBytes("UTF-8"));
            return sig.verify(signature);
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (InvalidKeyException e) {
            e.printStackTrace();
        }catch (SignatureException e) {
            e.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A missing path or an empty directory gives no files, so the result is the SHA-1 of empty
     * input rather than null. Any read failure returns null.
     */
    public String calculateHash(String dirname) {
        List<String> dirs = new ArrayList<String>();
        dirs.add(dirname);
        List<String> files = getFiles(dirs);
        for (String filePath : files) {
            // Writes each collected path to standard output.
            System.out.println("[debug] " + filePath);
        }

        List<String> hashes = new ArrayList<String>();
        try{
            for (String filePath : files) {
                byte[] data = readFileToByte(filePath);

                MessageDigest digestInstance;
                try {
                    digestInstance = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    return null;
                }
                byte[] digest = digestInstance.digest(data);
                String hex = bytesToHex(digest);
                hashes.add(hex);
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

        // Sorting makes the combined hash independent of file order: digests "b3…" and "1f…" are
        // always fed as "1f…" then "b3…".
        Collections.sort(hashes);
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        for (String hash : hashes) {
            // Default-charset bytes; hex digits are ASCII, so this matches the UTF-8 bytes.
            sha1.update(hash.getBytes());
        }
        return bytesToHex(sha1.digest());
    }

    /**
     * Removes the PEM header, including its newline, and the footer, then decodes the Base64 body
     * as an X.509 key. Returns null when the key spec or the RSA algorithm is rejected.
     */
    public PublicKey getPublicKeyFromText(String publicKeyString) {
        publicKeyString = publicKeyString.replace("-----BEGIN PUBLIC KEY-----\n", "");
        publicKeyString = publicKeyString.replace("-----END PUBLIC KEY-----", "");
        byte[] publicKeyBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            return keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF maps -1 to
     * "ff" and 0xA7 to "a7".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks.
     */
    public byte[] readFileToByte(String filePath) throws Exception {
        byte[] buffer = new byte[1024];
        FileInputStream fis = new FileInputStream(filePath);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int size;
        while((size=fis.read(buffer)) > 0) {
            bos.write(buffer,0,size);
        }
        bos.close();
        fis.close();

        return bos.toByteArray();
    }

    /**
     * Depth-first recursion that returns only regular files; directories are expanded into their
     * child paths.
     */
    public List<String> getFiles(List<String> dirs) {
        List<String> files = new ArrayList<String>();
        for (String filePath : dirs) {
            File data = new File(filePath);
            // Missing paths are skipped without error.
            if (!data.exists()) {
                continue;
            }
            if (data.isFile()) {
                files.add(filePath);
            }else if (data.isDirectory()) {
                List<String> fileStrings = Arrays.asList(data.list());
                ArrayList<String> filePathStrings = new ArrayList<String>();
                for (String fileName : fileStrings) {
                    filePathStrings.add(new File(filePath, fileName).getPath());
                }
                for (String f : getFiles(filePathStrings)) {
                    files.add(f);
                }
            }
        }
        return files;
    }

}
