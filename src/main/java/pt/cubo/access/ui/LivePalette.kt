package pt.cubo.access.ui

// The colour palette the kiosk chrome currently paints with; starts from the
// default season.
internal object LivePalette { var current: SeasonPalette = DefaultSeason }
