package net.zalledor.feature.auth
