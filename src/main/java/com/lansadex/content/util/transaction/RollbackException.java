package com.lansadex.content.util.transaction;

//Rollback (commit failed) exception

public class RollbackException extends Exception {
}
