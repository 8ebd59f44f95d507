package com.wm.jdbc;

/**
 * A functional alias: a use of a database by the server, bound to a connection pool.
 */
public interface IJDBCFunctionConfig {

    /** The name of the functional alias. */
    String getName();

    /** The pool the function uses, or null when it is bound to none. */
    String getConnPoolAlias();
}
