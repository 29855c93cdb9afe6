/*
 * Holds one user's wallet as a plain bean: an identifier, a BigDecimal balance that keeps decimal
 * amounts exact, and three bank account fields. Setters store values unchecked, so null and
 * negative balances pass through. The uuid can be written but not read back through this class.
 */
package com.braberex.model;

import java.math.BigDecimal;

/**
 * bankName is null when no bank account is set. A withdrawal request carries its amount in
 * balance.
 */
public class Wallet {
    private String uuid;
    private BigDecimal balance;
    private String bankName;
    private String accountHolder;
    private String bankAccount;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }
}
