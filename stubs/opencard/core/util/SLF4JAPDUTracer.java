// Stand-in for a library that no package registry serves.
package opencard.core.util;

public class SLF4JAPDUTracer {
}
