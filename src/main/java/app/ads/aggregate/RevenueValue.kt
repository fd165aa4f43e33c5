package app.ads.aggregate

/**
 * The average revenue; null when no impression matched.
 */
data class RevenueValue(
    val average_revenue: Double?,
)
