package currency

import java.util.Currency

/**
 * The ISO 4217 codes java.util.Currency knows.
 */
object CurrencyCodes {
    val codes: Set<String> = Currency.getAvailableCurrencies().map { it.currencyCode }.toSet()
}
