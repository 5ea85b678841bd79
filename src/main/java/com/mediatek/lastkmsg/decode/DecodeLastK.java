/*
 * Reads a saved kernel log and a kernel symbol table from one directory, then writes a copy of the
 * log in which backtrace addresses and the pc and lr register values are annotated with the
 * nearest symbol name and offset. main loads both files, parseSymbol fills the shared static
 * kallSymbol array sorted by address, and decodeAll walks the log lines, sending addresses through
 * decodeCpuBacktrace or decodePCLR to findLabel. parseSymbol must run before any lookup; until
 * then the array is empty and every label comes back as an empty string.
 */
package com.mediatek.lastkmsg.decode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DecodeLastK {

  private static final String BACKTRACE_KEY_WORD = " backtrace : ";
  /**
   * A log line ending with this register header is followed by one line of register values, which
   * decodeAll consumes together with the header.
   */
  private static final String REGISTER_KEY_WORD =
      "r0->r10 fp ip sp lr pc cpsr orig_r0";

  private static class KernelSymbol {
    public long getAddress() {
      return address;
    }

    public String getType() {
      return type;
    }

    public String getLabel() {
      return label;
    }

    public KernelSymbol(long address, String type, String label) {
      this.address = address;
      this.type = type;
      this.label = label;
    }

    private long address;
    private String type;
    private String label;
  }

  /**
   * Replaced wholesale by parseSymbol and kept in ascending address order, which the binary search
   * in findNearestSymbol depends on.
   */
  private static KernelSymbol[] kallSymbol = new KernelSymbol[0];

  public static void main(String[] args) {
    // With fewer than three arguments the process exits with status 2 before any file is read.
    if (args == null || args.length < 3) {
      System.err.print("command line error!\n");
      System.err.print("arg 1: extracted db path\n");
      System.err.print("arg 2: output file pathname\n");
      System.err.print("arg 3: symbol path\n");
      System.exit(2);
    }
    String dbPath = args[0];
    String outfile = args[1];

    String[] linesLastKmsg = new String[0];
    String lastKMSG = dbPath + "/SYS_LAST_KMSG";
    File fLastKMSG = new File(lastKMSG);
    if (!fLastKMSG.exists()) {
      System.out.println("can not open file: " + fLastKMSG);
      return;
    }
    // If reading fails, readFile hands back the empty array passed in, so the length check below
    // skips decoding.
    linesLastKmsg = readFile(fLastKMSG, linesLastKmsg);

    String[] linesKallSYM = new String[0];
    String KALLSYMS = dbPath + "/SYS_KALLSYMS";
    File fKALLSYMS = new File(KALLSYMS);
    if (!fKALLSYMS.exists()) {
      System.out.println("can not open file: " + KALLSYMS);
      return;
    }
    linesKallSYM = readFile(fKALLSYMS, linesKallSYM);

    if (linesLastKmsg.length > 0 && linesKallSYM.length > 0) {
      parseSymbol(linesKallSYM);
      if (decodeAll(linesLastKmsg, outfile)) {
        System.out.println("decode lastkmsg done.");
      }
    }

  }

  private static boolean decodeAll(String[] linesLastkmsg, String outfile) {
    // The output file is overwritten; every log line is echoed, and annotations are inserted
    // directly after the line they decode.
    try (FileOutputStream fo = new FileOutputStream(outfile)) {
      for (int i = 0; i < linesLastkmsg.length; i++) {
        String string = linesLastkmsg[i];
        fo.write((string + "\n").getBytes());
        if (string.contains(BACKTRACE_KEY_WORD)) {
          fo.write("----backtrace start----\n".getBytes());
          fo.write(decodeCpuBacktrace(string).getBytes());
          fo.write("----backtrace end----\n".getBytes());
        }
        // The bounds check stops a header on the final line from reading past the end, and the i++
        // below keeps the value line from being processed again as an ordinary line.
        if (string.endsWith(REGISTER_KEY_WORD)
            && i + 1 < linesLastkmsg.length) {
          fo.write((linesLastkmsg[i + 1] + "\n").getBytes());
          fo.write(decodePCLR(linesLastkmsg[i + 1]).getBytes());
          i++;
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  private static String decodePCLR(String string) {
    String[] regs = string.trim().split(" ");
    // Splitting on single spaces against the 18-name header puts lr at index 14 and pc at index
    // 15; doubled spaces create empty tokens, change the count and fall into the error branch.
    if (regs.length == 18) {
      return "\npc: " + findLabel(regs[15]) + "\n" + "lr: " + findLabel(regs[14])
          + "\n\n";
    } else {
      System.err.println("register format unknown");
    }
    return "";

  }

  private static void parseSymbol(String[] linesKallSYM) {
    ArrayList<KernelSymbol> arraySym = new ArrayList<KernelSymbol>();
    for (String string : linesKallSYM) {
      // Fixed columns are assumed, e.g. "c0008000 T stext" gives address 0xc0008000, type "T" and
      // label "stext"; shorter lines are skipped, and a non-hex address throws
      // NumberFormatException.
      if (string.length() > 11) {
        long address = Long.parseLong(string.substring(0, 8), 16);
        String type = string.substring(9, 10);
        String label = string.substring(11, string.length());
        arraySym.add(new KernelSymbol(address, type, label));
      }
    }

    kallSymbol = new KernelSymbol[arraySym.size()];
    arraySym.toArray(kallSymbol);
    Arrays.sort(kallSymbol, new Comparator<KernelSymbol>() {

      @Override
      public int compare(KernelSymbol symbol1, KernelSymbol symbol2) {
        return Long.compare(symbol1.getAddress(), symbol2.getAddress());
      }

    });
  }

  /**
   * Decode kernel CPU backtrace function.
   * 
   * @param line
   *          This is a single line string which contains the backtrace address.
   * @return A string after retrieving label by address.
   */
  public static String decodeCpuBacktrace(String line) {
    String result = "";
    int start = line.indexOf(BACKTRACE_KEY_WORD);
    if (start != -1) {
      String substring = line.substring(start + BACKTRACE_KEY_WORD.length(),
          line.length());
      // Spaces are stripped before splitting on commas, so " backtrace : c0012345, c0023456"
      // yields two addresses and two output lines.
      substring = substring.replaceAll(" ", "");
      String[] addr = substring.split(",");
      for (String string : addr) {
        result += (findLabel(string) + "\n");
      }
    }
    return result;
  }

  /**
   * @param address
   *          the memory address need to retrieve label.
   * @return a string include the label and a offset value which represent the
   *         position of the address.
   */
  public static String findLabel(String address) {
    return findLabel(Long.parseLong(address, 16));
  }

  private static String findLabel(long addr) {
    KernelSymbol symbol = findNearestSymbol(addr);
    if (symbol != null) {
      long offset = addr - symbol.getAddress();
      // A negative offset means the address lies below the lowest symbol, because
      // findNearestSymbol then falls back to index 0.
      if (offset < 0) {
        System.out.println("warning: 0x" + Long.toHexString(addr) + " -> "
            + symbol.getLabel());
      }
      return Long.toHexString(addr) + " " + symbol.getLabel() + " +" + offset;
    }
    return "";
  }

  public static KernelSymbol findNearestSymbol(long addr) {
    int low = 0;
    int high = kallSymbol.length - 1;
    if (high == -1) {
      return null;
    }
    int mid = 0;
    long compareRs = 0;
    while (low <= high) {
      mid = (low + high) / 2;
      compareRs = kallSymbol[mid].getAddress() - addr;
      if (compareRs < 0) {
        low = mid + 1;
      } else if (compareRs > 0) {
        high = mid - 1;
      } else {
        return kallSymbol[mid];
      }
    }
    // no exact match: fall back to the symbol just below the address
    if (low == mid) {
      if (high < 0)
        high = 0;
      return kallSymbol[high];
    } else if (high == mid) {
      if (low < 1)
        low = 1;
      return kallSymbol[low - 1];
    }
    return null;
  }

  public static String[] readFile(File file, String[] lines) {

    FileReader fread;
    try {
      fread = new FileReader(file);
      BufferedReader br = new BufferedReader(fread);
      ArrayList<String> list = new ArrayList<String>();
      while (br.ready()) {
        list.add(br.readLine());
      }
      lines = new String[list.size()];
      list.toArray(lines);
      fread.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // On an I/O exception the caller's array is returned unchanged.
    return lines;
  }

}
