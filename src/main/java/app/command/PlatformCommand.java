/*
 * Runs device-level commands chosen by the mode given to the constructor. Mode 0 turns a
 * pipe-separated string into an Android Intent and starts an activity or a service, or sends a
 * broadcast. Mode 1 builds a WPA-Enterprise EAP-TLS network from a client certificate in a key
 * store and connects to it. Mode 2 sends Philips display and LED frames through PhilipsClient, and
 * any other mode sends Sony frames through SonySocketClient. Every branch splits
 * command.commandString on '|' and reads the fields by position. The Philips and Sony branches
 * follow the same pattern: send, wait two seconds, close the socket, stop the reader thread, then
 * report success.
 */
package app.command;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import androidx.emoji2.text.SonySocketClient;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import superuser.RootChecker;

import app.device.DeviceUtils;

import app.scheduling.FileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import philips.PhilipsClient;

import protocol.PhilipsCommands;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device2.FirstStringResult;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;

public final class PlatformCommand extends RunnableCommand
{
   /**
    * Selects the branch of execute and is fixed at construction: 0 is intent, 1 is enterprise
    * Wi-Fi, 2 is Philips, and any other value is Sony.
    */
   public final int mode;

   public PlatformCommand(int mode) {
      super(0);
      this.mode = mode;
   }

   /**
    * Loads the key store file as keyStoreType, using password for both the store and each private
    * key. It takes the first alias that matches identity (any alias when identity is null or
    * empty) and yields both a certificate and a key, and uses that alias as the EAP-TLS client
    * entry and EAP identity. Any failure while loading or picking an alias is rethrown as one
    * generic exception, so the real cause appears only in the log. Returns the result of
    * enableNetwork.
    */
   public boolean connectToNetwork(String ssid, String certificateName, String identity, String password, String domainSuffix, boolean saveRootCa, String rootCaName, String keyStoreType) throws Exception {
      Log2.tag("WifiConfigureCommand").debug("connectToNetwork: %s", ssid);
      File certificateFile = null;
      if (certificateName.equalsIgnoreCase("") || certificateName.equalsIgnoreCase("")) {
         certificateFile = FileManager.findLatestFile((Context)this.context, certificateName);
      }

      // "wifi" is the Context.WIFI_SERVICE name, looked up on the application context.
      WifiManager wifiManager = (WifiManager)((Context)this.context).getApplicationContext().getSystemService("wifi");
      // Set once an alias has been used; it ends the alias loop and decides whether the store
      // counts as valid.
      boolean found = false;
      WifiConfiguration configuration = new WifiConfiguration();
      // Android reads a plain-text SSID only when it is wrapped in double quotes; without them the
      // value is taken as hex digits.
      configuration.SSID = "\"" + ssid + "\"";
      // Each bit set is cleared first so that only the listed platform constants remain: key
      // management WPA_EAP (2) and IEEE8021X (3).
      configuration.allowedKeyManagement.clear();
      configuration.allowedKeyManagement.set(2);
      configuration.allowedKeyManagement.set(3);
      // Group ciphers CCMP (3), TKIP (2), WEP104 (1) and WEP40 (0) are all allowed.
      configuration.allowedGroupCiphers.clear();
      configuration.allowedGroupCiphers.set(3);
      configuration.allowedGroupCiphers.set(2);
      configuration.allowedGroupCiphers.set(1);
      configuration.allowedGroupCiphers.set(0);
      // Pairwise ciphers CCMP (2) and TKIP (1).
      configuration.allowedPairwiseCiphers.clear();
      configuration.allowedPairwiseCiphers.set(2);
      configuration.allowedPairwiseCiphers.set(1);
      // Protocols RSN (1) and WPA (0), so both WPA2 and WPA networks match.
      configuration.allowedProtocols.clear();
      configuration.allowedProtocols.set(1);
      configuration.allowedProtocols.set(0);
      WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
      // EAP method 1 is TLS and phase-2 method 0 is NONE, so authentication rests on the client
      // certificate alone.
      enterpriseConfig.setEapMethod(1);
      enterpriseConfig.setPhase2Method(0);

      try {
         Log2.tag("WifiConfigureCommand").debug("getCertificate: path = %s", certificateFile.getName());
         KeyStore keyStore = KeyStore.getInstance(keyStoreType);

         // try-with-resources closes the file stream even when load throws, for example on a wrong
         // password.
         try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(certificateFile))) {
            keyStore.load(stream, password.toCharArray());
         }

         Enumeration<String> aliases = keyStore.aliases();

         // Stops at the first alias that succeeds. A failing alias is logged by the inner catch
         // and the loop moves on. Example: with aliases [a, b], an empty identity, and no key
         // under a, alias a is logged and skipped; b succeeds, found becomes true and the loop
         // ends.
         while(aliases.hasMoreElements() && !found) {
            String alias = aliases.nextElement();
            // A null or empty identity accepts every alias. Otherwise the alias must equal
            // identity ignoring case, and any other alias is only logged.
            if (Strings.isNullOrEmpty(identity) || identity.equalsIgnoreCase(alias)) {
               try {
                  Log2.tag("WifiConfigureCommand").debug("getCertificate: Processing alias %s", alias);
                  // A certificate that is not X.509 fails the cast, which the inner catch treats
                  // like any other bad alias.
                  X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
                  if (certificate == null) {
                     throw new Exception("Unable to extract X509 Certificate");
                  }

                  Log2.tag("WifiConfigureCommand").debug("getCertificate: X509 Certificate extracted");
                  // The store password doubles as the key password. A null key, as for an alias
                  // holding only a certificate, fails this alias.
                  PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
                  if (privateKey == null) {
                     throw new Exception("Unable to extract private key");
                  }

                  Log2.tag("WifiConfigureCommand").debug("getCertificate: Private Key extracted");
                  enterpriseConfig.setClientKeyEntry(privateKey, certificate);
                  // The stored alias, not the identity argument, becomes the EAP identity; the two
                  // differ only in case, or identity was empty.
                  enterpriseConfig.setIdentity(alias);
                  if (!Strings.isNullOrEmpty(domainSuffix)) {
                     enterpriseConfig.setDomainSuffixMatch(domainSuffix);
                  }

                  Certificate[] chain = keyStore.getCertificateChain(alias);
                  // KeyStore chains run from the user's certificate first to the authorities after
                  // it, so the last element is the top of the chain. A one-element chain holds
                  // only the client certificate, so no CA is set.
                  if (chain != null && chain.length > 1) {
                     Log2.tag("WifiConfigureCommand").debug("getCertificate: chain detected, setting CA.");
                     enterpriseConfig.setCaCertificate((X509Certificate)chain[chain.length - 1]);
                  }

                  // Root-CA saving applies only to the alias that is used. A missing name skips it
                  // silently, and a missing chain only logs an error without failing the alias.
                  // saveRootCertificate swallows its own errors, so the connection goes ahead
                  // either way.
                  if (saveRootCa) {
                     found = true;
                     if (!Strings.isNullOrEmpty(rootCaName)) {
                        Log2.tag("WifiConfigureCommand").debug("getCertificate: attempting to save root ca from certificate chain with name %s", rootCaName);
                        if (chain == null || chain.length <= 1) {
                           Log2.tag("WifiConfigureCommand").error("getCertificate: no chain for this alias %s", alias);
                        } else {
                           saveRootCertificate(rootCaName, (X509Certificate)chain[chain.length - 1]);
                        }
                     }
                  }

                  found = true;
               } catch (Exception aliasError) {
                  Log2.tag("WifiConfigureCommand").error("getCertificate: alias not valid: %s, e = %s", alias, aliasError.getMessage());
               }
            } else {
               Log2.tag("WifiConfigureCommand").debug("getCertificate: Skipping alias %s which does not match provided identity", alias);
            }
         }

         // Reached with no alias used when every alias was skipped or failed, or the store held
         // none. The outer catch then turns this into the generic failure.
         if (!found) {
            throw new Exception("No valid aliases");
         }
      } catch (Exception loadError) {
         Log2.tag("WifiConfigureCommand").error("getCertificate: Unable to load certificate: %s, e = %s", certificateFile.getName(), loadError.getMessage());
         // Replaces every cause, including the "No valid aliases" thrown above, with one message;
         // the network is not added in that case.
         throw new Exception("getCertificate: Unable to load certificate");
      }

      // Attached only after an alias succeeded, because every failure above has already thrown.
      configuration.enterpriseConfig = enterpriseConfig;
      // addNetwork returns the new network id, or -1 when the platform rejects the configuration.
      int networkId = wifiManager.addNetwork(configuration);
      Log2.tag("WifiConfigureCommand").debug("connectToNetwork: network created with ID %s", networkId);
      // attemptConnect = true asks the platform to connect now and disables the other configured
      // networks; this boolean is the method's result.
      return wifiManager.enableNetwork(networkId, true);
   }

   /**
    * Dispatches on mode; the pipe is escaped because split takes a regex. The intent, Philips and
    * Sony branches throw on malformed or unknown input, while the Wi-Fi branch catches everything
    * and returns a failed result instead.
    */
   public final CommandResult execute(Command command) throws Exception {
    	String emptyText = "";
    	// Used as the literal true wherever a branch sets a success flag.
    	boolean enabled = true;
    	switch(this.mode) {
    case 0:
    {
        // Layout is prefix|type|action|extras: parts[1] picks activity, service or broadcast,
        // parts[2] is the action, and the optional parts[3] is a JSON array of {name, type, value}
        // objects. Fields after index 3 are ignored. The extras JSON must not contain '|', because
        // split would cut it.
        String[] parts = command.commandString.split("\\|");
        if (parts.length >= 3) {
           Intent intent = new Intent();
           intent.setAction(parts[2]);
           if (parts.length > 3) {
              String extrasJson = parts[3];
              // A JSON syntax error throws JSONException out of execute, and so does an entry
              // missing name, type or value.
              JSONArray extras = new JSONArray(extrasJson);

              for(int index = 0; index < extras.length(); ++index) {
                 JSONObject extra = extras.getJSONObject(index);
                 // Supported types are string, int, bool and intArray, matched ignoring case; any
                 // other type is skipped without error. Example:
                 // {"name":"level","type":"int","value":5} adds the int extra level = 5.
                 if (extra.getString("type").equalsIgnoreCase("string")) {
                    intent.putExtra(extra.getString("name"), extra.getString("value"));
                 } else if (extra.getString("type").equalsIgnoreCase("int")) {
                    intent.putExtra(extra.getString("name"), extra.getInt("value"));
                 } else if (extra.getString("type").equalsIgnoreCase("bool")) {
                    intent.putExtra(extra.getString("name"), extra.getBoolean("value"));
                 } else if (extra.getString("type").equalsIgnoreCase("intArray")) {
                    JSONArray values = extra.getJSONArray("value");
                    int[] array = new int[values.length()];

                    for(int valueIndex = 0; valueIndex < values.length(); ++valueIndex) {
                       // optInt yields 0 for an element that is not a number, so [1,"x",3] becomes
                       // {1, 0, 3}.
                       array[valueIndex] = values.optInt(valueIndex);
                    }

                    intent.putExtra(extra.getString("name"), array);
                 }
              }
           }

           // The match is case-sensitive, and any type other than activity or service, such as
           // broadcast, falls through to sendBroadcast.
           if (parts[1].equals("activity")) {
              // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required to start an activity
              // from a non-activity context. setFlags replaces any other flags.
              intent.setFlags(268435456);
              ((Context)this.context).startActivity(intent);
           } else if (parts[1].equals("service")) {
              ((Context)this.context).startService(intent);
           } else {
              ((Context)this.context).sendBroadcast(intent);
           }

           // Success is reported once the platform call returns; an exception from startActivity
           // or startService propagates out of execute instead.
           return new CommandResult(enabled);
        } else {
           String message = "Malformed intent command, expected at least 3 fields (intent|<type>|<action>), got " + parts.length;
           throw new Exception(message);
        }
    }
    case 1:
    {
    	// Starts failed with errorCode -1; only the outcome of connectToNetwork or a caught
    	// exception changes it.
    	CommandResult core = new CommandResult();

        try {
           // Fields 1 to 4 (ssid, certificateName, identity, password) are required, and a shorter
           // string throws ArrayIndexOutOfBoundsException, caught below. Fields 5 to 8 are
           // optional. Example: "w|Office|client|user|secret" gives an empty domainSuffix,
           // saveRootCa false, an empty rootCaName and keyStoreType pkcs12.
           String[] parts = command.commandString.split("\\|");
           String ssid = parts[1];
           String certificateName = parts[2];
           String identity = parts[3];
           String password = parts[4];
           String domainSuffix;
           if (parts.length > 5) {
              domainSuffix = parts[5];
           } else {
              domainSuffix = "";
           }

           boolean saveRootCa;
           // Only the exact text "1" turns on saving the root CA.
           if (parts.length > 6 && parts[6].equals("1")) {
              saveRootCa = enabled;
           } else {
              saveRootCa = false;
           }

           String rootCaName;
           if (parts.length > 7) {
              rootCaName = parts[7];
           } else {
              rootCaName = "";
           }

           String keyStoreType;
           if (parts.length > 8) {
              keyStoreType = parts[8];
           } else {
              // KeyStore type used when the ninth field is absent.
              keyStoreType = "pkcs12";
           }

           // Its boolean becomes success, and its exceptions land in the catch below.
           boolean connected = this.connectToNetwork(ssid, certificateName, identity, password, domainSuffix, saveRootCa, rootCaName, keyStoreType);
           if (connected) {
              Log2.tag("WifiConfigureCommand").debug("execute: successfully connected to network");
           }

           core.success = connected;
        } catch (Exception error) {
           // Stores the exception object's hash code rather than a fixed code, so the value shows
           // that a failure happened but not which kind.
           core.errorCode = error.hashCode();
           Log2.tag("WifiConfigureCommand").error("execute: %s", error.getMessage());
        }

        return core;
    }
    case 2:
    {
        if (!DeviceUtils.isPhilips()) {
           throw new Exception("Not a Philips model");
        } else {
           // success and errorMessage are reset before sending so they describe only this command;
           // they are read after teardown.
           PhilipsClient philipsClient = new PhilipsClient();
           philipsClient.success = false;
           philipsClient.errorMessage = emptyText;
           String[] parts = command.commandString.split("\\|");
           // The first field picks which table parts[1] is looked up in. Either way, a string
           // without a second field throws ArrayIndexOutOfBoundsException.
           if (!parts[0].equalsIgnoreCase(emptyText)) {
              // Display and audio commands
              byte action = -1;
              // String switch is case-sensitive, so "SCREENON" counts as unknown.
              switch(parts[1]) {
              case "unmute":
                 action = 0;
                 break;
              case "screenon":
                 action = 1;
                 break;
              case "mute":
                 action = 2;
                 break;
              case "screenoff":
                 action = 3;
                 break;
              case "backlightoff":
                 action = 4;
                 break;
              case "backlighton":
                 action = 5;
                 break;
              }

              switch(action) {
              case 0:
                 philipsClient.send(PhilipsCommands.build(6));
                 break;
              case 1:
                 philipsClient.send(PhilipsCommands.build(3));
                 break;
              case 2:
                 philipsClient.send(PhilipsCommands.build(7));
                 break;
              case 3:
                 philipsClient.send(PhilipsCommands.build(2));
                 break;
              case 4:
                 // Backlight off and on each send two frames in this order; the second frame
                 // equals the one sent for mute and unmute respectively.
                 philipsClient.send(PhilipsCommands.build(4));
                 philipsClient.send(PhilipsCommands.build(7));
                 break;
              case 5:
                 philipsClient.send(PhilipsCommands.build(5));
                 philipsClient.send(PhilipsCommands.build(6));
                 break;
              default:
                 throw new Exception("Unknown Command " + parts[1]);
              }
           } else {
              // LED commands
              switch(parts[1]) {
              case "on":
                 philipsClient.send(PhilipsCommands.build(9));
                 break;
              case "off":
                 philipsClient.send(PhilipsCommands.build(10));
                 break;
              case "white":
                 philipsClient.send(PhilipsCommands.build(11));
                 break;
              case "red":
                 philipsClient.send(PhilipsCommands.build(12));
                 break;
              case "green":
                 philipsClient.send(PhilipsCommands.build(13));
                 break;
              case "blue":
                 philipsClient.send(PhilipsCommands.build(14));
                 break;
              default:
                 throw new Exception("Unknown Command " + parts[1]);
              }
           }

           // Teardown starts only after a fixed 2 s pause following the last send, and
           // philipsClient.success is read only after it.
           Thread.sleep(2000L);
           if (philipsClient.socket != null && !((Socket)philipsClient.socket).isClosed()) {
              try {
                 ((Socket)philipsClient.socket).close();
              } catch (IOException ignored) {
                 ;
              }

              philipsClient.socket = null;
           }

           // join after interrupt blocks until the reader thread has actually exited. An
           // InterruptedException on the calling thread is ignored and the branch carries on.
           if (philipsClient.readerThread != null && ((Thread)philipsClient.readerThread).isAlive()) {
              try {
                 ((Thread)philipsClient.readerThread).interrupt();
                 ((Thread)philipsClient.readerThread).join();
              } catch (InterruptedException ignored) {
                 ;
              }
           }

           if (!philipsClient.success) {
              Log2.tag("PhilipsCommand").error("", (String)philipsClient.errorMessage);
           }

           // Result mirrors the client's success flag; the error message is only logged.
           return new CommandResult(philipsClient.success);
        }
    }
    default:
    {
        // Every mode other than 0, 1 or 2 lands here; the manufacturer check ignores case.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
           throw new Exception("Not a Sony model");
        } else {
           SonySocketClient sonyClient = new SonySocketClient();
           sonyClient.errorMessage = emptyText;
           FirstStringResult result;
           // The whole command string is matched exactly and case-sensitively, so only these three
           // strings are accepted.
           switch(command.commandString) {
           case "sony|macaddress":
              // Builds a fixed 24-byte frame: bytes 0 to 6 are a constant header, bytes 7 to 22
              // form a 16-byte field, and byte 23 ends the frame.
              byte[] request = new byte[24];
              request[0] = 42;
              request[1] = 83;
              request[2] = 69;
              request[3] = 77;
              request[4] = 65;
              request[5] = 68;
              request[6] = 82;

              // index 0 to 3 fills request[7..10]; index 4 to 15 fills request[11..22] with one
              // constant filler byte.
              for(int index = 0; index < 16; ++index) {
                 if (index < 4) {
                    request[index + 7] = (byte)"".charAt(index);
                 } else {
                    request[index + 7] = 35;
                 }
              }

              request[23] = 10;
              result = sonyClient.send(request);
              break;
           case "sony|screenon":
              // Both screen commands send an empty frame.
              result = sonyClient.send(new byte[0]);
              break;
           case "sony|screenoff":
              result = sonyClient.send(new byte[0]);
              break;
           default:
              throw new Exception("Unknown Command " + command);
           }

           Thread.sleep(2000L);
           if (sonyClient.socket != null && !((Socket)sonyClient.socket).isClosed()) {
              try {
                 ((Socket)sonyClient.socket).close();
              } catch (IOException ignored) {
                 ;
              }

              sonyClient.socket = null;
           }

           if (sonyClient.readerThread != null && ((Thread)sonyClient.readerThread).isAlive()) {
              try {
                 ((Thread)sonyClient.readerThread).interrupt();
                 ((Thread)sonyClient.readerThread).join();
              } catch (InterruptedException ignored) {
                 ;
              }
           }

           // Only the MAC query post-processes the reply, by scanning each returned line for the
           // address entry.
           if (command.commandString.equalsIgnoreCase("sony|macaddress")) {
              boolean found = false;

              for (String line : (ArrayList<String>)result.items) {
                 String macAddress;
                 if (!line.startsWith("")) {
                    macAddress = null;
                 } else {
                    // Line layout read here: char 2 is the type, chars 3 to 6 are a four-letter
                    // code and chars 7 to 18 are twelve hex digits. A line needs at least 19
                    // characters to match.
                    char type = line.charAt(2);
                    String code = line.substring(3, 7);
                    if (type == 'A' && "MADR".equals(code)) {
                       String digits = line.substring(7, 19);
                       // Join the hex digit pairs with colons
                       StringBuilder builder = new StringBuilder();
                       int next;
                       // Steps two digits at a time and adds ':' after every pair except the last.
                       // Example: "0011AABBCCDD" gives 00:11:AA:BB:CC:DD; at position 10 the test
                       // 10 < 10 is false, so no colon trails.
                       for (int position = 0; position < digits.length(); position = next) {
                          next = position + 2;
                          builder.append(digits.substring(position, next));
                          if (position < digits.length() - 2) {
                             builder.append(":");
                          }
                       }
                       macAddress = builder.toString();
                    } else {
                       macAddress = null;
                    }
                 }

                 if (macAddress != null) {
                    result.success = enabled;
                    // On a match the items list is replaced by the single formatted address, so
                    // callers read the MAC as the only item.
                    ArrayList responses = result.items;
                    responses.clear();
                    responses.add(macAddress);
                    found = enabled;
                 }
              }

              // Overrides the flag set by send: for this query, success now means an address line
              // was found.
              result.success = found;
           }

           if (!((FirstStringResult)sonyClient.result).success) {
              Log2.tag("SonyCommand").error("execute: %s", (String)sonyClient.errorMessage);
           }

           return result;
        }
    }}
     }
     /**
      * Writes the certificate as PEM into external storage under fileName. Root shell commands
      * then create the user-added CA directory, copy the file there and give both system
      * ownership, with mode 755 for the directory and 644 for the file. Any error at any step is
      * logged and swallowed, so callers such as connectToNetwork carry on regardless.
      */
     public static void saveRootCertificate(String fileName, X509Certificate certificate) {
        try {
           String separator = System.getProperty("line.separator");
           String lineSeparator = separator;
           if (separator == null) {
              lineSeparator = "\n";
           }

           StringBuilder pem = new StringBuilder();
           pem.append("");
           pem.append(lineSeparator);
           // Base64 of the DER encoding, broken with the line separator every 64 characters as PEM
           // expects.
           pem.append(BaseEncoding.base64().withSeparator(lineSeparator, 64).encode(certificate.getEncoded()));
           pem.append(lineSeparator);
           pem.append("-----END CERTIFICATE-----");
           String pemText = pem.toString();
           // Accepts only a bare name. new File(name).getName() drops any directory part, so
           // "../x.pem" gives "x.pem", differs, and is rejected; "." and ".." are rejected
           // explicitly. This runs before anything is written, and the exception is caught and
           // logged below.
           if (!new File(fileName).getName().equals(fileName) || fileName.equals(".") || fileName.equals("..")) {
              throw new IllegalArgumentException("Invalid file name: " + fileName);
           }
           // This external-storage copy is the source for the root copy command.
           File file = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
           Files.write(pemText.getBytes(), file);
           ArrayList commands = new ArrayList();
           commands.add("mkdir -p /data/misc/user/0/cacerts-added");
           StringBuilder copyCommand = new StringBuilder();
           copyCommand.append("");
           // Each path is single-quoted so spaces or shell characters in fileName stay one
           // argument.
           copyCommand.append(shellQuote(file.getAbsolutePath()));
           copyCommand.append(" ");
           copyCommand.append(shellQuote("/data/misc/user/0/cacerts-added/" + fileName));
           commands.add(copyCommand.toString());
           commands.add("chown system.system /data/misc/user/0/cacerts-added");
           commands.add("chmod 755 /data/misc/user/0/cacerts-added");
           commands.add("chown system.system " + shellQuote("/data/misc/user/0/cacerts-added/" + fileName));
           commands.add("chmod 644 " + shellQuote("/data/misc/user/0/cacerts-added/" + fileName));
           // Commands run in list order: the directory exists before the copy, and ownership and
           // modes are set after it.
           String[] commandArray = (String[])commands.toArray(new String[commands.size()]);
           RootChecker.runAsRoot("", commandArray);
           return;
        } catch (Exception error) {
           Log2.tag("WifiConfigureCommand").error("saveRootCa: Unable to save, e = %s", error.getMessage());
           return;
        }
     }

     /**
      * Wraps value in single quotes and turns each embedded ' into '\'' (close the quote, add an
      * escaped quote, reopen). Example: a'b becomes 'a'\''b'.
      */
     private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
     }
}
