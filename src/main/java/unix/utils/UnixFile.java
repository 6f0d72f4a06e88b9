package unix.utils;

import com.ibm.jac.LocalizedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Unix file utilities of the collectors: remote mounts and the attributes of a file.
 */
public class UnixFile {

    /** The mount command, which lists the mounted file systems. */
    private static final String MOUNT_COMMAND = "mount";

    /** The file type letters as ls shows them, indexed by the type bits of the mode. */
    private static final String FILE_TYPES = "?pc?d?b?-?l?s???";

    /** The permission letters as ls shows them, from the owner's read bit on. */
    private static final String PERMISSIONS = "rwxrwxrwx";

    /** The setuid, setgid and sticky letters, shown in place of each execute bit. */
    private static final String SPECIAL_PERMISSIONS = "sst";

    /**
     * Returns the mount points of the file systems mounted from another machine: those whose
     * device is host:/path (NFS, sshfs) or //host/share (SMB, CIFS). A line of mount reads
     * DEVICE on MOUNTPOINT type TYPE (OPTIONS).
     *
     * @throws LocalizedException when mount can't be run or fails
     */
    public static String[] getMountedRemoteFileSystems() throws LocalizedException {
	ArrayList remote = new ArrayList();
	BufferedReader br = null;
	try {
	    Process p = Runtime.getRuntime().exec(new String[] { MOUNT_COMMAND });
	    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    String line;
	    while ((line = br.readLine()) != null) {
		int on = line.indexOf(" on ");
		int type = line.lastIndexOf(" type ");
		if (on > 0 && type > on) {
		    String device = line.substring(0, on);
		    int colon = device.indexOf(':');
		    int slash = device.indexOf('/');
		    if (device.startsWith("//") || colon > 0 && (slash < 0 || colon < slash)) {
			remote.add(line.substring(on + " on ".length(), type));
		    }
		}
	    }
	    if (p.waitFor() != 0) {
		throw new LocalizedException("The " + MOUNT_COMMAND + " command failed.");
	    }
	} catch (IOException e) {
	    throw new LocalizedException(e.toString());
	} catch (InterruptedException e) {
	    throw new LocalizedException(e.toString());
	} finally {
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (IOException e) {
	    }
	}
	return (String[]) remote.toArray(new String[remote.size()]);
    }

    /**
     * Returns the row of a file for a permission table: FILE_NAME, TEXT_PERMISSIONS (as ls -l
     * shows them), OCTAL_PERMISSIONS (4 digits), OWNER and GROUP. Returns null when the file
     * does not exist, or when it lies on a remote file system and scanRemote is false.
     *
     * @param file the file or folder
     * @param name the FILE_NAME to report, or null for the path as given
     * @param remoteFileSystems the remote mount points, or null to read them from mount
     * @param row the array to fill, or null for a new one
     * @param followLinks true to report the file that a symbolic link points to
     * @param scanRemote true to report files on remote file systems too
     */
    public static Object[] getAttributes(File file, String name, String[] remoteFileSystems,
	    Object[] row, boolean followLinks, boolean scanRemote) throws IOException {
	LinkOption[] options = followLinks ? new LinkOption[0]
		: new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
	if (!Files.exists(file.toPath(), options)) {
	    return null;
	}
	if (!scanRemote) {
	    if (remoteFileSystems == null) {
		try {
		    remoteFileSystems = getMountedRemoteFileSystems();
		} catch (LocalizedException e) {
		    // Where the mounts can't be read, every file counts as local.
		    remoteFileSystems = new String[0];
		}
	    }
	    String path = file.getAbsolutePath();
	    for (int i = 0; i < remoteFileSystems.length; i++) {
		String mount = remoteFileSystems[i];
		if (path.equals(mount) || path.startsWith(mount.endsWith("/") ? mount : mount + "/")) {
		    return null;
		}
	    }
	}

	Map attributes = Files.readAttributes(file.toPath(), "unix:mode,owner,group", options);
	int mode = ((Integer) attributes.get("mode")).intValue();
	StringBuffer text = new StringBuffer();
	text.append(FILE_TYPES.charAt((mode >> 12) & 017));
	for (int i = 0; i < PERMISSIONS.length(); i++) {
	    text.append((mode & (0400 >> i)) != 0 ? PERMISSIONS.charAt(i) : '-');
	}
	for (int i = 0; i < SPECIAL_PERMISSIONS.length(); i++) {
	    if ((mode & (04000 >> i)) != 0) {
		int at = 3 * (i + 1);
		char letter = SPECIAL_PERMISSIONS.charAt(i);
		// Upper case where the execute bit beneath is not set
		text.setCharAt(at, text.charAt(at) == '-' ? Character.toUpperCase(letter) : letter);
	    }
	}

	if (row == null) {
	    row = new Object[5];
	}
	row[0] = name == null ? file.getPath() : name;
	row[1] = text.toString();
	row[2] = String.format("%04o", mode & 07777);
	row[3] = ((UserPrincipal) attributes.get("owner")).getName();
	row[4] = ((GroupPrincipal) attributes.get("group")).getName();
	return row;
    }
}
