/*
 * Callback that receives the name and code of a country the user has picked.
 */
package com.vellanex.sobrr.base.widget.countrypicker;

public interface CountryPickerListener
{
    void onSelectCountry(String name, String code);
}
