/*
 * Exercises the last-kmsg decoder end to end: each case writes SYS_LAST_KMSG and SYS_KALLSYMS into
 * a fresh temporary folder, runs DecodeLastK.main with that folder, an output path and "symbols",
 * then checks the output file and the captured stdout and stderr. Backtrace addresses come out as
 * a symbol name with a signed offset, and a register dump after the header line adds pc and lr
 * lines.
 */
package com.mediatek.lastkmsg.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecodeLastKTest {

  /**
   * Symbols are listed out of address order, yet c0008104 is expected to resolve to do_fork +4, so
   * the lookup goes by address rather than file order.
   */
  private static final String SYMBOLS =
      "c0009000 t panic\nc0008000 T start_kernel\nc0008100 T do_fork\n";
  private static final String REGISTER_HEADER =
      "[  3.0] r0->r10 fp ip sp lr pc cpsr orig_r0\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Both buffers accumulate across decode calls in one test, so tests reset them between runs.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /** Writes the given files (null for none) into a new db folder and runs main on it. */
  private File decode(String lastKmsg, String kallsyms) throws Exception {
    File db = tmp.newFolder();
    if (lastKmsg != null) {
      Files.writeString(new File(db, "SYS_LAST_KMSG").toPath(), lastKmsg);
    }
    if (kallsyms != null) {
      Files.writeString(new File(db, "SYS_KALLSYMS").toPath(), kallsyms);
    }
    File output = new File(db, "decoded.txt");
    PrintStream oldOut = System.out;
    PrintStream oldErr = System.err;
    // main writes to the System streams, so they are swapped for autoflushing captures and
    // restored in finally even if main throws.
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      DecodeLastK.main(new String[] { db.getPath(), output.getPath(), "symbols" });
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    return output;
  }

  @Test
  public void decodesBacktraceAndRegisters() throws Exception {
    // Eighteen values match the header's eighteen names, so lr is the fifteenth (c0008110) and pc
    // the sixteenth (c0009004).
    String registers = "00000001 00000002 00000003 00000004 00000005 00000006"
        + " 00000007 00000008 00000009 0000000a 0000000b 0000000c 0000000d"
        + " 0000000e c0008110 c0009004 60000013 ffffffff\n";
    File output = decode("[  1.0] hello\n[  2.0] CPU0 backtrace : c0008104,c0008000 ,c0009010\n"
        + REGISTER_HEADER + registers + "[  4.0] end\n", SYMBOLS);
    assertEquals("[  1.0] hello\n[  2.0] CPU0 backtrace : c0008104,c0008000 ,c0009010\n"
        + "----backtrace start----\n" + "c0008104 do_fork +4\n"
        + "c0008000 start_kernel +0\n" + "c0009010 panic +16\n"
        + "----backtrace end----\n" + REGISTER_HEADER + registers
        + "\npc: c0009004 panic +4\nlr: c0008110 do_fork +16\n\n[  4.0] end\n",
        Files.readString(output.toPath()));
    assertEquals("decode lastkmsg done.\n", out.toString());
  }

  @Test
  public void tooFewArgumentsPrintsUsageAndExits2() throws Exception {
    // The expected exit status 2 would end the test JVM, so main runs in a child JVM with the same
    // java binary and classpath, given only two arguments.
    Process process = new ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), DecodeLastK.class.getName(),
        "db", "out").start();
    // Stderr is drained before waitFor so the child cannot block on a full pipe.
    String usage = new String(process.getErrorStream().readAllBytes());
    assertEquals(2, process.waitFor());
    assertTrue(usage.startsWith("command line error!\narg 1: extracted db path\n"));
  }

  @Test
  public void missingInputFileWritesNothing() throws Exception {
    File output = decode(null, SYMBOLS);
    assertTrue(out.toString().startsWith("can not open file: "));
    assertTrue(out.toString().contains("SYS_LAST_KMSG"));
    assertFalse(output.exists());

    // Without the reset, the first run's message would still satisfy startsWith.
    out.reset();
    output = decode("[  1.0] hello\n", null);
    assertTrue(out.toString().startsWith("can not open file: "));
    assertTrue(out.toString().contains("SYS_KALLSYMS"));
    assertFalse(output.exists());
  }

  @Test
  public void addressBelowLowestSymbolAndUnknownRegisterFormat() throws Exception {
    // c0007ff0 is 16 below start_kernel at c0008000, giving offset -16 and a warning. A two-value
    // register line gives a stderr message and is copied unchanged.
    File output = decode("x backtrace : c0007ff0\n" + REGISTER_HEADER + "00000001 00000002\n",
        SYMBOLS);
    assertEquals("x backtrace : c0007ff0\n----backtrace start----\nc0007ff0 start_kernel +-16\n"
        + "----backtrace end----\n" + REGISTER_HEADER + "00000001 00000002\n",
        Files.readString(output.toPath()));
    assertTrue(out.toString().startsWith("warning: 0xc0007ff0 -> start_kernel\n"));
    assertEquals("register format unknown\n", err.toString());

    out.reset();
    // An empty log produces no output file and prints nothing, not even the done message.
    assertFalse(decode("", SYMBOLS).exists());
    assertEquals("", out.toString());
  }
}
