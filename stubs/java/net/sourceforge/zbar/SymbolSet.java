// Stand-in for ZBar's net.sourceforge.zbar.SymbolSet (not served by any registry): the codes
// decoded from the last scanned frame.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
