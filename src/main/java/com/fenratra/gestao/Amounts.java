/*
 * Turns typed Brazilian money text into whole cents and does the cent arithmetic for card fees and
 * order totals, so every amount is a long count of cents.
 */
package com.fenratra.gestao;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class Amounts {
    static long cents(String value) {
        String clean = value.trim().replace("R$", "").replace(" ", "");
        if (clean.isEmpty()) return 0L;
        // A comma marks the decimals, so dots are thousands separators: "R$ 1.234,56" becomes
        // "1234.56", then 123456 cents, while "1.234" with no comma fails the two-decimal check.
        if (clean.contains(",")) clean = clean.replace(".", "").replace(',', '.');
        if (!clean.matches("[0-9]+(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("Informe um valor válido, como 150,00.");
        }
        try {
            long cents = new BigDecimal(clean).movePointRight(2).longValueExact();
            if (cents > 10_000_000_000L) {
                throw new IllegalArgumentException("Valor acima do limite.");
            }
            return cents;
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Valor inválido.");
        }
    }

    static long card(long amount, double fee) {
        // The fee percent becomes a multiplier in basis points: a fee of 3.5 gives 10350, so 10000
        // cents becomes 10350, rounded half up to a whole cent.
        long basisPoints = 10_000 + Math.round(fee * 100);
        return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(basisPoints))
                .divide(BigDecimal.TEN.pow(4), 0, RoundingMode.HALF_UP).longValueExact();
    }

    static long total(long products, long discount, long extra) {
        if (discount > products) throw new IllegalArgumentException("O desconto não pode superar os produtos.");
        return Math.addExact(products - discount, extra);
    }
}
