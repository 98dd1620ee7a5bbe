/*
 * Filters the user management list as the search text changes. The query is matched against each
 * user's email or username without regard to case.
 */
package com.dallarex.shadowmonarch;

import android.text.Editable;
import android.text.TextWatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class UserSearchWatcher implements TextWatcher {
	final HomeActivity.UserManagementAdapter adapter;
	final List<UserData> allUsers;
	
	UserSearchWatcher(final HomeActivity.UserManagementAdapter adapter, final List<UserData> allUsers) {
		this.adapter = adapter;
		this.allUsers = allUsers;
	}
	
	@Override
	public void afterTextChanged(final Editable s) {
	}
	
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}
	
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// Lowercased with the root locale and then trimmed, so " Bob " searches for "bob".
		String searchQuery = StringsKt.trim(String.valueOf(s).toLowerCase(Locale.ROOT)).toString();
		// Filter users based on search query
		if (searchQuery.length() == 0) {
			// An empty or all-space query shows every user again.
			this.adapter.updateUsers(this.allUsers);
		} else {
			// A new list is built on each change, so allUsers itself is never altered.
			List<UserData> filteredUsers = new ArrayList<UserData>();
			for (UserData user : this.allUsers) {
				// Substring match on either field. A user matching both is still added only once.
				if (user.getEmail().toLowerCase(Locale.ROOT).contains(searchQuery) ||
					user.getUsername().toLowerCase(Locale.ROOT).contains(searchQuery)) {
					
					filteredUsers.add(user);
				}
			}
			this.adapter.updateUsers(filteredUsers);
		}
	}
}
