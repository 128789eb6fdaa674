// Stand-in for Flashback's combo box option type.
package com.moulberry.flashback.combo_options;

public interface ComboOption {
    String text();
}
