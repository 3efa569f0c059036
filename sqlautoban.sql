CREATE TABLE IF NOT EXISTS `sqlautoban` (
	`player` VARCHAR(16) NOT NULL PRIMARY KEY,
	`reason` TEXT,
	`admin` VARCHAR(16),
	`started` DATE,
	`time` TIME,
	`ends` DATE,
	`bans` INT,
	`banned` BOOLEAN,
	`datetime` DATETIME
);
