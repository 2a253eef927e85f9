package ru.zenrenix.tmtaxicaller.id0811;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import org.holoeverywhere.widget.EditText;

public class PhoneNumberWatcher implements InputFilter {
	// Переменные для форматирования строки отредактированной или введеной в текст поля.
	public static String phoneMask = null;

	//-------------------------------------------
	public static void setupPhoneEdit(final EditText phoneEdit){
		// The mask is static, so every filtered field uses the mask that was loaded last.
		phoneMask = phoneEdit.getContext().getString(R.string.phone_mask);
		
		phoneEdit.setFilters(new InputFilter[]{new PhoneNumberWatcher()});
		
    	//-------------------------------------------
    	phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
			    	if(hasFocus && phoneEdit.getEditableText().toString().length() == 0)
			    	{
			    		phoneEdit.setText("");
			    	}
				}
			});
	}
	
	//-------------------------------------------
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Works on a copy of the mask: each '#' takes one digit, every other character is copied
		// as it stands.
		char[] phone = phoneMask.toCharArray();
		String result = "";
		String text = dest.toString();

		// Once the field is as long as the mask, any input is replaced by nothing, so the text
		// cannot grow past the mask.
		if(text.length() >= phone.length) return result;
		else {
			// A deletion (empty source over a non-empty range) is let through as an empty
			// replacement.
			if(source.length() == 0 && dend - dstart != 0) return result;
		}

		int i = 0;
		// Записываем в phone строку, уже имеющуюся в поле ввода
    	for(; i < text.length(); i++ ){
    		// Existing text overwrites the mask prefix so that the position i lines up with the
    		// next free mask slot.
    		phone[i] = text.charAt(i);
    	}
    	
    	while(i < phone.length && phone[i] != '#'){
    		result += phone[i++];
    	}
    	
    	// Записываем вводимую строку в phone
    	for(int j = start; j < end && i < phone.length; j++ ){
    		// Only digits are kept, each in the next mask slot; other input characters are dropped.
    		if(source.charAt(j) < '0' || '9' < source.charAt(j))
    			continue;
    		
    		while(i < phone.length && phone[i] != '#'){
    			result += phone[i++];
    		}
    		
        	result += source.charAt(j);
        	i++;
    	}
    	
    	while(i < phone.length && phone[i] != '#'){
    		result += phone[i++];
    	}
    	
		// Возвращаем обработанный текст
		return result;
	}
}
