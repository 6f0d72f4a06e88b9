/*
 * Runs the SecurityKeysV1 collector end to end through CollectorRunner, then checks its status,
 * its printed tables and its warnings on standard error. createFixture builds everything once,
 * using shell commands that need root: a temporary folder holding an sshd folder with a 2048-bit
 * RSA host key and an sshd_config, a bin folder whose gpg links to gpg1, and a fixture user whose
 * home lies inside the folder. emptyHome recreates that home before each test, so keys never carry
 * over from one test to the next. Each test calls run, which fills status, out and err, and reads
 * single tables out of out with rows.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorRunner;
import com.ibm.jac.CollectorV2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the collector as its host does, through the runner in stubs/, as root, on keys made in a
 * temporary folder for one dedicated fixture user.
 */
public class SecurityKeysV1Test {

    /**
     * Created with useradd when absent, else moved to home; removeFixture kills its processes
     * before deleting the folder.
     */
    private static final String FIXTURE_USER = "keysfixture";

    private static File folder;

    private static File home;

    /**
     * Passed as SSHD_CONFIG_PATH; the collector looks for sshd_config directly inside it.
     */
    private static File sshd;

    /**
     * Absolute path of the host key, expected verbatim in both the key rows and the permission
     * rows.
     */
    private static String hostKey;

    /** A COMMAND_PATH folder whose gpg is gpg1. */
    private static File commands;

    /**
     * Exit status of the last run: 0 for tables, 1 for an error message printed in their place.
     */
    private int status;

    private String out;

    private String err;

    @BeforeClass
    public static void createFixture() throws Exception {
	folder = Files.createTempDirectory("securitykeys").toFile();
	home = new File(folder, "home");
	sshd = new File(folder, "sshd");
	sshd.mkdirs();
	commands = new File(folder, "bin");
	commands.mkdir();
	hostKey = sshd + "/ssh_host_rsa_key";
	// chmod 755 opens the temporary folder so the fixture user can reach its home inside it; -N ''
	// gives the host key no passphrase.
	sh("chmod 755 " + folder + " && ssh-keygen -q -t rsa -b 2048 -N '' -f " + hostKey
		+ " && ln -s /usr/bin/gpg1 " + commands + "/gpg");
	// One HostKey names no existing file and one cipher is unknown, so readsSshdConfig can check
	// that the missing key adds no row and the cipher is reported as unrecognized.
	write(new File(sshd, "sshd_config"), "HostKey " + hostKey + "\nHostKey " + sshd
		+ "/missing_key\nCiphers aes128-ctr,aes256-cbc,nosuchcipher\nServerKeyBits 768\n");
	// An existing user is only moved to the new home; a new one is made with -M, since emptyHome
	// creates the home.
	sh("id " + FIXTURE_USER + " >/dev/null 2>&1 && usermod -d " + home + " " + FIXTURE_USER
		+ " || useradd -M -d " + home + " -s /bin/sh " + FIXTURE_USER);
    }

    @AfterClass
    public static void removeFixture() throws Exception {
	// The semicolon lets rm run even when pkill finds no process of the user.
	sh("pkill -u " + FIXTURE_USER + "; rm -rf " + folder);
    }

    @Before
    public void emptyHome() throws Exception {
	// Empty and owned by the fixture user, so each test adds only the .ssh or .gnupg it needs.
	sh("rm -rf " + home + " && mkdir " + home + " && chown " + FIXTURE_USER + " " + home);
    }

    @Test
    public void describesItself() {
	SecurityKeysV1 collector = new SecurityKeysV1();
	assertEquals(Arrays.asList("AIX", "HP-UX", "LINUX", "SUNOS"), Arrays.asList(collector.getCompatibleOS()));
	assertEquals(3, collector.getReleaseNumber());
	assertTrue(collector.getDescription().startsWith("Description: The collector collects"));
	assertEquals(Arrays.asList("IMPLEMENTATION_TYPE", "USER", "SCAN_REMOTE", "SSHD_CONFIG_PATH", "COMMAND_PATH"),
		collector.getParameters());
	CollectorV2.CollectorTable[] tables = collector.getTables();
	assertEquals(5, tables.length);
	assertEquals("[USER_NAME, IMPLEMENTATION_TYPE, KEY_ID, FILE_NAME, ENCRYPTION_TYPE, KEY_SIZE]", columns(tables[0]));
	assertEquals("[KEY_ID, PARENT_KEY_ID, ENCRYPTION_TYPE, KEY_SIZE]", columns(tables[1]));
	assertEquals("[USER_NAME, IMPLEMENTATION_TYPE, CIPHER_NAME, KEY_SIZE]", columns(tables[2]));
	assertEquals("[SERVER_KEY_BITS]", columns(tables[3]));
	assertEquals("[FILE_NAME, TEXT_PERMISSIONS, OCTAL_PERMISSIONS, OWNER, GROUP]", columns(tables[4]));
    }

    @Test
    public void rejectsBadParameters() throws Exception {
	// Two values for SCAN_REMOTE are an error that replaces every table, hence status 1 and the
	// message on out.
	run("SCAN_REMOTE=0", "SCAN_REMOTE=1");
	assertEquals(1, status);
	assertEquals("HCVHC0010E Parameter SCAN_REMOTE cannot have more than one value.\n", out);
	run("SCAN_REMOTE=2");
	assertEquals("HCVHC0009E Incorrect values for parameter SCAN_REMOTE were specified.\n", out);
	// pgp is no known type, and the parameter is refused even though SSH beside it is valid.
	run("IMPLEMENTATION_TYPE=SSH", "IMPLEMENTATION_TYPE=pgp");
	assertEquals("HCVHC0009E Incorrect values for parameter IMPLEMENTATION_TYPE were specified.\n", out);
    }

    @Test
    public void dropsEmptyValuesAndNamedTypeTurnsSshOff() throws Exception {
	// Unlike the pair in rejectsBadParameters, an empty SCAN_REMOTE= beside SCAN_REMOTE=1 raises
	// no error, nor does a blank USER. Lower-case gnupg is accepted, and naming only GNUPG leaves
	// SSH out, so neither the host key nor an SSH warning appears.
	run("SCAN_REMOTE=", "SCAN_REMOTE=1", "USER=" + FIXTURE_USER, "USER= ", "IMPLEMENTATION_TYPE=gnupg",
		"SSHD_CONFIG_PATH=" + sshd, "COMMAND_PATH=" + commands);
	assertEquals(0, status);
	assertFalse(out.contains(hostKey));
	assertTrue(err.contains("HCVUA0320W Security keys of implementation GNUPG are not present for user "
		+ FIXTURE_USER + "."));
	assertFalse(err.contains("implementation SSH"));
    }

    @Test
    public void choosesUsers() throws Exception {
	// An unknown user is warned about while the known one is still scanned; the fixture user has
	// no keys, so it gets the not-present warning.
	run("USER=" + FIXTURE_USER, "USER=nosuchuser", "SSHD_CONFIG_PATH=" + sshd);
	assertTrue(err.contains("HCVHC0024W The user nosuchuser does not exist."));
	assertTrue(err.contains("present for user " + FIXTURE_USER + "."));

	// With no existing user named, no user is scanned at all.
	run("USER=nosuchuser", "SSHD_CONFIG_PATH=" + sshd);
	assertFalse(err.contains("are not present for user"));

	// An exclusion selects every other user and ignores the inclusion list
	run("USER=" + FIXTURE_USER, "USER=!" + FIXTURE_USER, "USER=!nosuchuser", "SSHD_CONFIG_PATH=" + sshd);
	assertTrue(err.contains("HCVHC0024W The user nosuchuser does not exist."));
	assertFalse(err.contains("present for user " + FIXTURE_USER + "."));
	// nobody is one of the other users and has no keys; this assumes the machine has a nobody
	// account.
	assertTrue(err.contains("present for user nobody."));
    }

    @Test
    public void skipsUsersOnRemoteMountsUnlessScanRemote() throws Exception {
	// tmpfs ignores its device name, so naming it fixturehost:/export makes the home look like an
	// NFS mount to UnixFile without any server.
	sh("mount -t tmpfs fixturehost:/export " + home);
	try {
	    // Without SCAN_REMOTE the user whose home is remote is skipped silently, not even warned
	    // about.
	    run("USER=" + FIXTURE_USER, "SSHD_CONFIG_PATH=" + sshd);
	    assertFalse(err.contains("present for user " + FIXTURE_USER + "."));
	    run("USER=" + FIXTURE_USER, "SCAN_REMOTE=1", "SSHD_CONFIG_PATH=" + sshd);
	    assertTrue(err.contains("present for user " + FIXTURE_USER + "."));
	} finally {
	    // Unmounted in finally so emptyHome and later tests see the real home again.
	    sh("umount " + home);
	}
    }

    @Test
    public void readsSshdConfig() throws Exception {
	// USER=nosuchuser leaves no user to scan, so out holds only the rows taken from sshd_config.
	run("USER=nosuchuser", "SSHD_CONFIG_PATH=" + sshd);
	assertEquals(0, status);
	// Host keys are reported under user host, with an empty KEY_ID between two tabs and the size
	// given to ssh-keygen -b.
	assertTrue(out.contains("host\tSSH\t\t" + hostKey + "\tRSA\t2048\n"));
	assertFalse(out.contains("missing_key"));
	// Cipher names come out upper-cased under user default, each with its key size.
	assertTrue(out.contains("default\tSSH\tAES128-CTR\t128\n"));
	assertTrue(out.contains("default\tSSH\tAES256-CBC\t256\n"));
	// The runner prints the table name, then the header row, then the value 768.
	assertTrue(out.contains("UNIX_SSH_SERVER_KEY_BITS_V1\nSERVER_KEY_BITS\n768\n"));
	assertTrue(err.contains("The unrecognized entry is: nosuchcipher."));
	assertFalse(err.contains("HCVHC0035W"));

	File partial = new File(folder, "partial");
	partial.mkdir();
	// Commented HostKey and ServerKeyBits lines don't count, ciphers inside a Match block are
	// read, and the commented Ciphers line is not.
	write(new File(partial, "sshd_config"), "#HostKey " + hostKey + "\n#ServerKeyBits 1024\nCiphers 3des\n"
		+ "Match User " + FIXTURE_USER + "\n  Ciphers 3des,aes128-ctr\n#Ciphers aes192-ctr\n");
	run("USER=nosuchuser", "SSHD_CONFIG_PATH=" + partial);
	List ciphers = rows("UNIX_CIPHERS_V1");
	Collections.sort(ciphers);
	// 3des appears twice in the file but gives one row, and aes128-ctr from the Match User block
	// is still filed under default.
	assertEquals(List.of("default\tSSH\t3DES\t168", "default\tSSH\tAES128-CTR\t128"), ciphers);
	assertTrue(err.contains("HCVHC0035W The file sshd_config exists but does not contain the required entry: ServerKeyBits."));
	assertTrue(err.contains("required entry: HostKey."));

	// folder holds sshd_config only one level down, in sshd, so the file is not found there.
	run("USER=nosuchuser", "SSHD_CONFIG_PATH=" + folder);
	assertTrue(err.contains("HCVHC0011W File sshd_config does not exist."));
    }

    @Test
    public void collectsUserSshKeys() throws Exception {
	File ssh = new File(home, ".ssh");
	// At first .ssh is a plain empty file written by root; it still gets a permission row, with
	// root as owner and group.
	write(ssh, "");
	run("USER=" + FIXTURE_USER, "SSHD_CONFIG_PATH=" + sshd);
	assertEquals(0, status);
	assertTrue(out.contains(ssh + "\t-rw-r--r--\t0644\troot\troot\n"));
	ssh.delete();
	ssh.mkdir();
	// ssh-keygen also writes id_ed25519.pub beside the private key.
	sh("ssh-keygen -q -t ed25519 -N '' -f " + ssh + "/id_ed25519");
	write(new File(ssh, "known_hosts"), "");
	// Sets a client cipher for every host; the commented line must not count.
	write(new File(ssh, "config"), "Host *\n  Ciphers blowfish-cbc\n#  Ciphers 3des\n");
	write(new File(ssh, "notakey"), "plain text\n");
	sh("chown -R " + FIXTURE_USER + " " + ssh);
	run("USER=" + FIXTURE_USER, "SSHD_CONFIG_PATH=" + sshd);
	assertEquals(0, status);
	// The exact list shows that id_ed25519.pub, known_hosts, config and notakey add no key row,
	// and that the host key row comes first.
	assertEquals(List.of("host\tSSH\t\t" + hostKey + "\tRSA\t2048",
		FIXTURE_USER + "\tSSH\t\t" + ssh + "/id_ed25519\tED25519\t256"), rows("UNIX_PRIVATE_KEYS_V1"));
	assertTrue(out.contains(FIXTURE_USER + "\tSSH\tBLOWFISH-CBC\t128\n"));
	assertFalse(out.contains("notakey"));
	assertFalse(out.contains("3DES"));
    }

    @Test
    public void collectsGnupgKeys() throws Exception {
	File gnupg = new File(home, ".gnupg");
	// Batch parameters for gpg1: an RSA 1024 key with an RSA 1024 subkey, and the cipher
	// preferences that feed the cipher rows below.
	write(new File(folder, "keyparams"), "Key-Type: RSA\nKey-Length: 1024\nSubkey-Type: RSA\nSubkey-Length: 1024\n"
		+ "Name-Real: Fixture Key\nName-Email: fixture@example.org\nPreferences: S13 S9 S3\n%commit\n");
	// secring.gpg, which the expected row names, is the secret keyring of GnuPG 1, so the key is
	// made with gpg1.
	sh("mkdir -m 700 " + gnupg + " && gpg1 -q --homedir " + gnupg + " --batch --gen-key " + folder
		+ "/keyparams && chown -R " + FIXTURE_USER + " " + gnupg);
	// gpg1 is the gpg found: from COMMAND_PATH, or bound over a GnuPG 2 in /usr/bin
	boolean gnupg2 = new File("/usr/bin/gpg").exists();
	if (gnupg2) {
	    sh("mount --bind /usr/bin/gpg1 /usr/bin/gpg");
	}
	try {
	    run("USER=" + FIXTURE_USER, "IMPLEMENTATION_TYPE=GNUPG", "COMMAND_PATH=" + commands);
	} finally {
	    // Undone in finally whatever the run does, restoring the system gpg.
	    if (gnupg2) {
		sh("umount /usr/bin/gpg");
	    }
	}
	assertEquals(0, status);
	List keys = rows("UNIX_PRIVATE_KEYS_V1");
	assertEquals(1, keys.size());
	// key[2] is the generated key id, unknown in advance, so the expected list takes it from the
	// row itself.
	String[] key = ((String) keys.get(0)).split("\t");
	assertEquals(Arrays.asList(FIXTURE_USER, "GNUPG", key[2], gnupg + "/secring.gpg", "RSA", "1024"), Arrays.asList(key));
	List subKeys = rows("UNIX_PRIVATE_SUB_KEYS_V1");
	assertEquals(1, subKeys.size());
	// The sub key row's PARENT_KEY_ID is the main key's id, followed by its type and size.
	assertTrue(((String) subKeys.get(0)).endsWith("\t" + key[2] + "\tRSA\t1024"));
	// S13, a Camellia id, is not in the cipher table and adds no row
	List ciphers = rows("UNIX_CIPHERS_V1");
	Collections.sort(ciphers);
	// S9 and S3 give the AES256 and CAST5 rows, under the user and type GNUPG.
	assertEquals(List.of(FIXTURE_USER + "\tGNUPG\tAES256\t256", FIXTURE_USER + "\tGNUPG\tCAST5\t128"), ciphers);
    }

    @Test
    public void reportsKeyFilePermissions() throws Exception {
	File ssh = new File(home, ".ssh");
	ssh.mkdir();
	// chown with user: and no group sets the user's login group, which id -gn prints below;
	// ssh-keygen writes the private key as 0600.
	sh("ssh-keygen -q -t rsa -b 1024 -N '' -f " + ssh + "/id_rsa && chmod 700 " + ssh + " && chown -R "
		+ FIXTURE_USER + ": " + ssh);
	run("USER=" + FIXTURE_USER, "SSHD_CONFIG_PATH=" + sshd);
	String group = sh("id -gn " + FIXTURE_USER).trim();
	// Rows come in this order: the user's .ssh folder, its private key, then the host key;
	// id_rsa.pub and the home folder get no row.
	assertEquals(List.of(ssh + "\tdrwx------\t0700\t" + FIXTURE_USER + "\t" + group,
		ssh + "/id_rsa\t-rw-------\t0600\t" + FIXTURE_USER + "\t" + group,
		hostKey + "\t-rw-------\t0600\troot\troot"), rows("UNIX_KEY_FILE_PERMS_V1"));
    }

    /** Runs the collector through the runner, keeping its status, standard output and error. */
    private void run(String... params) throws Exception {
	// The runner takes the collector's class name first, then the NAME=value parameters.
	String[] args = new String[params.length + 1];
	args[0] = SecurityKeysV1.class.getName();
	System.arraycopy(params, 0, args, 1, params.length);
	ByteArrayOutputStream stdout = new ByteArrayOutputStream();
	ByteArrayOutputStream stderr = new ByteArrayOutputStream();
	PrintStream realErr = System.err;
	// The collector's warnings go to System.err, so it is swapped for a buffer during the run and
	// restored in finally.
	System.setErr(new PrintStream(stderr, true));
	try {
	    status = CollectorRunner.run(args, new PrintStream(stdout, true));
	} finally {
	    System.setErr(realErr);
	}
	out = stdout.toString();
	err = stderr.toString();
	// Echoes the captured warnings so the test log still shows them.
	realErr.print(err);
    }

    /** The data rows of a printed table, without its header. */
    private List rows(String table) {
	List rows = new ArrayList();
	List lines = Arrays.asList(out.split("\n"));
	// Starts two lines after the table name, past the header row, and stops at the next line
	// starting UNIX_, which is the next table's name; a table with no data rows gives an empty
	// list.
	for (int i = lines.indexOf(table) + 2; i < lines.size() && !((String) lines.get(i)).startsWith("UNIX_"); i++) {
	    rows.add(lines.get(i));
	}
	return rows;
    }

    private static String columns(CollectorV2.CollectorTable table) {
	List names = new ArrayList();
	Vector columns = table.getColumns();
	for (int i = 0; i < columns.size(); i++) {
	    names.add(((CollectorV2.CollectorTable.Column) columns.get(i)).getName());
	}
	// List.toString gives the bracketed, comma-separated form that describesItself compares.
	return names.toString();
    }

    private static void write(File file, String text) throws IOException {
	// Creates or truncates the file; empty text makes an empty file, as collectsUserSshKeys does
	// with .ssh.
	Files.write(file.toPath(), text.getBytes());
    }

    private static String sh(String command) throws Exception {
	// Runs through /bin/sh -c so that &&, ||, ; and redirections work, with standard error merged
	// into the output.
	Process p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
	// All output is read before waitFor, so a full pipe cannot stall the process.
	String output = new String(p.getInputStream().readAllBytes());
	p.waitFor();
	return output;
    }
}
