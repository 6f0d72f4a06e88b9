/*
 * Tests UnixFile on real files in a per-test temporary folder: how a mode becomes ls-style and
 * octal text, null for a missing file, and how mounts are sorted into remote and local by their
 * device names. The mount test needs root, since it mounts tmpfs under host-style device names.
 */
package unix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rowsShowModesOwnersAndGroups() throws Exception {
	File file = folder.newFile("key");
	// 06640 sets setuid and setgid with no execute bits beneath them, so both letters show upper
	// case: -rwSr-S---.
	Files.setAttribute(file.toPath(), "unix:mode", Integer.valueOf(06640));
	File dir = folder.newFolder("dir");
	// 01751 sets the sticky bit over an others execute bit, so it shows as lower-case t.
	Files.setAttribute(dir.toPath(), "unix:mode", Integer.valueOf(01751));
	String owner = System.getProperty("user.name");
	// The group the file really got, read back rather than assumed.
	String group = Files.readAttributes(file.toPath(), PosixFileAttributes.class).group().getName();

	assertEquals(Arrays.asList(file.getPath(), "-rwSr-S---", "6640", owner, group),
		Arrays.asList(UnixFile.getAttributes(file, null, null, null, true, false)));
	assertEquals(Arrays.asList(dir.getPath(), "drwxr-x--t", "1751", owner, group),
		Arrays.asList(UnixFile.getAttributes(dir, null, null, null, true, false)));
	// scanRemote true skips reading the mounts; the missing file alone yields null.
	assertNull(UnixFile.getAttributes(new File(dir, "missing"), null, null, null, true, true));
    }

    @Test
    public void remoteMountsAreListedAndSkipped() throws Exception {
	File nfs = folder.newFolder("nfs");
	File smb = folder.newFolder("smb");
	File local = folder.newFolder("local");
	// tmpfs ignores the device name, so these give the host:/path, //host/share and plain forms
	// without any server.
	mount("nfshost:/export", nfs);
	mount("//smbhost/share", smb);
	mount("tmpfs", local);
	try {
	    List remote = Arrays.asList(UnixFile.getMountedRemoteFileSystems());
	    assertTrue(remote.contains(nfs.getPath()));
	    assertTrue(remote.contains(smb.getPath()));
	    assertFalse(remote.contains(local.getPath()));

	    File key = new File(nfs, "key");
	    key.createNewFile();
	    // With no mount list and scanRemote false, getAttributes reads mount itself and skips the
	    // file under the NFS-style mount.
	    assertNull(UnixFile.getAttributes(key, null, null, null, true, false));
	    assertEquals(key.getPath(), UnixFile.getAttributes(key, null, null, null, true, true)[0]);
	} finally {
	    // Each mount is undone in finally so the temporary folder can be deleted.
	    for (File mountPoint : new File[] { nfs, smb, local }) {
		new ProcessBuilder("umount", mountPoint.getPath()).inheritIO().start().waitFor();
	    }
	}
    }

    private static void mount(String device, File mountPoint) throws Exception {
	assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", device, mountPoint.getPath()).inheritIO().start().waitFor());
    }
}
