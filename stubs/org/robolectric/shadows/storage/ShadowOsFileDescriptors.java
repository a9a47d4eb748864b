// Stands in for Android's android.system.Os on descriptors of real files (dup, lseek, close), as a Robolectric shadow
// that src/test/resources/robolectric.properties applies to every test and to the launcher (shadows=...).
//
// Under Robolectric, Os.dup returns null and Os.lseek only counts a number per descriptor (Robolectric's ShadowOs), so
// androidx ExifInterface(FileDescriptor) and its saveAttributes() fail on a descriptor from openFileDescriptor(uri, "rw").
// Here they act on the descriptor itself:
// - dup reopens the same file through /proc/self/fd/<n>, in the same access mode and at the same position;
// - lseek moves the descriptor's offset in the OS (through a FileChannel over it), which FileInputStream(fd) and
//   FileOutputStream(fd) then read and write from;
// - close closes it.
// On Android a FileInputStream/FileOutputStream made over a FileDescriptor does not own it: closing the stream leaves
// the descriptor open. On the JVM it closes it, and ExifInterface closes such streams before reusing the descriptor.
// So a descriptor made by dup, or moved by lseek, is marked as not owned by streams (FileDescriptor.closed = true, which
// the JDK's closeAll reads): it is closed by Os.close, or by the JDK's cleaner once unreachable, but not by closing a
// stream or RandomAccessFile over it. Nor, then, by ParcelFileDescriptor.close(), which under Robolectric closes the
// RandomAccessFile behind the descriptor: after saveAttributes() through a ParcelFileDescriptor, its OS descriptor stays
// open until garbage collection. (lseek(fd, 0, SEEK_CUR), the position query ExifInterface makes on every descriptor,
// marks nothing, so ExifInterface(path) and reads through a ParcelFileDescriptor leave nothing open.)
// Descriptors that are not open files (int -1) keep Robolectric's ShadowOs behaviour, and so does sysconf: one shadow
// per class is used, so this one replaces ShadowOs and hands those calls back to it.
// Reading the int inside java.io.FileDescriptor needs --add-opens java.base/java.io=ALL-UNNAMED.
package org.robolectric.shadows.storage;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOsFileDescriptors {

  @Implementation
  protected static FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
    int n = intOf(fd);
    if (n < 0) throw new ErrnoException("dup", OsConstants.EBADF);
    try {
      // Reopening through /proc makes a new open file, so after this seek the copy's offset moves
      // apart from fd's, whereas Android's dup shares one offset between both descriptors; a
      // write-only descriptor is also reopened read-write here.
      RandomAccessFile copy = new RandomAccessFile("/proc/self/fd/" + n, isReadOnly(n) ? "r" : "rw");
      copy.seek(channelOver(fd).position());
      FileDescriptor dup = copy.getFD();
      notOwnedByStreams(dup);
      return dup;
    } catch (IOException e) {
      throw errno("dup", e);
    }
  }

  @Implementation
  protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
    if (intOf(fd) < 0) {
      return (Long) robolectricShadowOs("lseek", new Class<?>[] {FileDescriptor.class, long.class, int.class},
          fd, offset, whence);
    }
    try {
      FileChannel channel = channelOver(fd);
      long target;
      if (whence == OsConstants.SEEK_SET) {
        target = offset;
      } else if (whence == OsConstants.SEEK_CUR) {
        target = channel.position() + offset;
      } else if (whence == OsConstants.SEEK_END) {
        target = channel.size() + offset;
      } else {
        throw new ErrnoException("lseek", OsConstants.EINVAL);
      }
      if (target < 0) throw new ErrnoException("lseek", OsConstants.EINVAL);
      // lseek(fd, 0, SEEK_CUR) only asks for the position (ExifInterface's isSeekableFD, on every descriptor it gets)
      if (whence != OsConstants.SEEK_CUR || offset != 0) {
        channel.position(target);
        notOwnedByStreams(fd);
      }
      return target;
    } catch (IOException e) {
      throw errno("lseek", e);
    }
  }

  @Implementation
  protected static void close(FileDescriptor fd) throws ErrnoException {
    // A descriptor that is not open returns quietly here, where Android's close reports EBADF for
    // it.
    if (fd == null || intOf(fd) < 0) return; // as under Robolectric before: nothing open to close
    try {
      field("closed").setBoolean(fd, true);
      Method close = FileDescriptor.class.getDeclaredMethod("close"); // unregisters the JDK's cleaner, then closes
      close.setAccessible(true);
      close.invoke(fd);
    } catch (InvocationTargetException e) {
      throw new ErrnoException("close", OsConstants.EIO, e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected static long sysconf(int name) {
    try {
      return (Long) robolectricShadowOs("sysconf", new Class<?>[] {int.class}, name);
    } catch (ErrnoException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The OS descriptor number inside {@code fd}, -1 when it is not open. */
  private static int intOf(FileDescriptor fd) {
    try {
      return field("fd").getInt(fd);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void notOwnedByStreams(FileDescriptor fd) {
    try {
      field("closed").setBoolean(fd, true);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A channel at the descriptor's OS offset. Its FileInputStream is left open: closing it would close fd. */
  private static FileChannel channelOver(FileDescriptor fd) {
    return new FileInputStream(fd).getChannel();
  }

  private static boolean isReadOnly(int n) throws IOException {
    for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo/" + n))) {
      if (line.startsWith("flags:")) return (Integer.parseInt(line.substring(6).trim(), 8) & 3) == 0; // O_RDONLY
    }
    return false;
  }

  private static ErrnoException errno(String function, IOException e) {
    String message = String.valueOf(e.getMessage());
    // Only these messages are told apart, so any other I/O failure comes out as EIO rather than
    // the exact errno Android's call would give.
    int errno = message.contains("Illegal seek") ? OsConstants.ESPIPE
        : message.contains("Bad file descriptor") || message.contains("Stream Closed") ? OsConstants.EBADF
        : OsConstants.EIO;
    return new ErrnoException(function, errno, e);
  }

  private static Field field(String name) {
    try {
      Field field = FileDescriptor.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new IllegalStateException("needs --add-opens java.base/java.io=ALL-UNNAMED", e);
    }
  }

  private static Object robolectricShadowOs(String method, Class<?>[] types, Object... args) throws ErrnoException {
    try {
      Method m = Class.forName("org.robolectric.shadows.ShadowOs").getDeclaredMethod(method, types);
      m.setAccessible(true);
      return m.invoke(null, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof ErrnoException) throw (ErrnoException) e.getCause();
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
