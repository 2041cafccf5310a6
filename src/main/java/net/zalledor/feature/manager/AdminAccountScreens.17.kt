package net.zalledor.feature.manager
