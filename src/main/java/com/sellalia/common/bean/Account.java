/*
 * Holds an account name, a password and a Shares list that starts empty.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class Account {
    public String accName;
    public String accPwd;
    public List<Shares> lst = new ArrayList<>();
}
