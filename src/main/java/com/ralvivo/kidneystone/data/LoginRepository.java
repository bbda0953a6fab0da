package com.ralvivo.kidneystone.data;

import com.ralvivo.kidneystone.data.model.LoggedInUser;

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of login status and user credentials information.
 */

public class LoginRepository {

    /**
     * Shared instance, volatile so a value set on one thread is seen by others.
     */
    public static volatile LoginRepository instance;

    public LoginDataSource dataSource;

    public LoggedInUser user = null;

    public LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @SuppressWarnings("unused")
    public static LoginRepository getInstance(LoginDataSource dataSource) {
        // The data source only matters on the first call. Later calls return the existing instance
        // and ignore their argument.
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public void logout() {
        // The cached user is dropped before the data source is told to log out.
        user = null;
        dataSource.logout();
    }

    private void setLoggedInUser(LoggedInUser user) {
        this.user = user;
    }

    @SuppressWarnings("unused")
    public Result<LoggedInUser> login(String username, String password) {
        // handle login
        Result<LoggedInUser> result = dataSource.login(username, password);
        // Only a success replaces the cached user. An error leaves any earlier user in place.
        if (result instanceof Result.Success) {
            setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());
        }
        return result;
    }
}
